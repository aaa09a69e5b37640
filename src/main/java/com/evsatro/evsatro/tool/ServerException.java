/*
 * Base of the server exceptions. The JSONException constructor uses the fixed "Invalid answer
 * format" message.
 */
package com.evsatro.evsatro.tool;

import org.json.JSONException;

public class ServerException extends BaseException {
    public ServerException(String message) {
        super(message);
    }

    public ServerException(JSONException cause) {
        super("Invalid answer format", cause);
    }
}
