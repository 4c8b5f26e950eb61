/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {
    void authenticateRequest(IHttpRequest request);
}
