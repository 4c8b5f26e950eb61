/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
