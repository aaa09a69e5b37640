package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

/**
 * The phone number is not on the list of numbers allowed to sign in.
 */
public class WhiteListException extends BaseException {
    public WhiteListException(String message) {
        super(message);
    }
}
