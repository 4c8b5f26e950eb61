/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.http;

import java.net.URL;

public interface IHttpRequest {
    URL getRequestUrl();

    void addHeader(String header, String value);
}
