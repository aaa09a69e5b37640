package com.evsatro.evsatro.tool;

import org.json.JSONException;

public class ServerException extends BaseException {
    public ServerException(String str) {
        super(str);
    }

    /**
     * Used when a server answer cannot be parsed as JSON.
     */
    public ServerException(JSONException jSONException) {
        super("Invalid answer format", jSONException);
    }
}
