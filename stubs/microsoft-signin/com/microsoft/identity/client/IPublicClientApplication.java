/* Stand-in for the Microsoft sign-in library (MSAL), whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
