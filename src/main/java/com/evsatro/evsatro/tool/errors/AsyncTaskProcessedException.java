package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

/**
 * A long-running server task is still in progress; the caller asks again.
 */
public class AsyncTaskProcessedException extends BaseException {
    public AsyncTaskProcessedException(String message) {
        super(message);
    }
}
