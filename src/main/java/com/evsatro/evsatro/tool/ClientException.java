/*
 * Login failure exception with a fixed message, logged on creation.
 */
package com.evsatro.evsatro.tool;

public class ClientException extends BaseException {
    public ClientException() {
        super("Can not login");
    }
}
