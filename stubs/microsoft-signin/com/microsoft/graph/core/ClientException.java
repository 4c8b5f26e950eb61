/* Stand-in for the Microsoft Graph client, whose service cannot be reached here: see stubs/microsoft-signin/README.md. */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
