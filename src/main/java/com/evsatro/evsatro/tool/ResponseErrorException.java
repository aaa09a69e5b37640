package com.evsatro.evsatro.tool;

import java.util.Objects;

public class ResponseErrorException extends ServerException {
    /**
     * str becomes the message logged on creation.
     */
    public ResponseErrorException(String str) {
        super(str);
    }

    public ResponseErrorException() {
        // Always throws a NullPointerException before the superclass is initialized.
        super(Objects.<String>requireNonNull(null));
    }
}
