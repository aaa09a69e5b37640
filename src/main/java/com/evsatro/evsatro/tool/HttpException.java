/*
 * ServerException created with a null message. It holds a shared static MapHolder instance.
 */
package com.evsatro.evsatro.tool;

import java.util.HashMap;

public class HttpException extends ServerException {
    public static final MapHolder mapHolder = new MapHolder();

    public static final class MapHolder {
        public MapHolder() {
            new HashMap<>();
            new HashMap<>();
        }
    }

    protected HttpException() {
        super((String) null);
    }
}
