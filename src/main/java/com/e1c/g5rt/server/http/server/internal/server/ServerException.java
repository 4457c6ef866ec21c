/*
 * Unchecked exception for failures while starting or configuring the embedded server.
 */
package com.e1c.g5rt.server.http.server.internal.server;

class ServerException extends RuntimeException {

    ServerException(String message) {
        super(message);
    }

    ServerException(String message, Throwable cause) {
        super(message, cause);
    }

}
