package com.evsatro.evsatro.tool;

import java.util.Objects;

public class ResponseErrorException extends ServerException {
    /**
     * message is logged on creation.
     */
    public ResponseErrorException(String message) {
        super(message);
    }

    public ResponseErrorException() {
        // Always throws a NullPointerException before the superclass is initialized.
        super(Objects.<String>requireNonNull(null));
    }
}
