/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.requests.extensions;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

public class GraphServiceClient {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private IAuthenticationProvider mAuthenticationProvider;

        public Builder authenticationProvider(IAuthenticationProvider authenticationProvider) {
            mAuthenticationProvider = authenticationProvider;
            return this;
        }

        public IGraphServiceClient buildClient() {
            final IAuthenticationProvider provider = mAuthenticationProvider;
            // This client sends no HTTP requests; me() only hands the provider to the request
            // builder.
            return () -> new UserRequestBuilder(provider);
        }
    }
}
