package com.evsatro.evsatro.tool;

public class NetworkException extends BaseException {
    public NetworkException() {
        super("Network is disabled");
    }

    /**
     * Wraps a lower-level failure, and the cause's message is logged with message.
     */
    public NetworkException(String message, Exception cause) {
        super(message, cause);
    }
}
