package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

/**
 * The server asked for the account password again.
 */
public class PasswordException extends ResponseErrorException {
    public PasswordException(String message) {
        super(message);
    }
}
