/*
 * Wraps a JSONException as a ServerException with the invalid-format message.
 */
package com.evsatro.evsatro.tool;

import org.json.JSONException;

public class AnswerException extends ServerException {
    public AnswerException(JSONException cause) {
        super(cause);
    }
}
