/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.models.extensions;

import com.microsoft.graph.requests.extensions.UserRequestBuilder;

public interface IGraphServiceClient {
    UserRequestBuilder me();
}
