/*
 * ServerException with a given message or a null one. Either message is logged as soon as the
 * exception is created.
 */
package com.evsatro.evsatro.tool;

public class ResponseErrorException extends ServerException {
    /**
     * message is logged on creation.
     */
    public ResponseErrorException(String message) {
        super(message);
    }

    public ResponseErrorException() {
        super((String) null);
    }
}
