/*
 * NetworkException that always uses the "Network is disabled" message.
 */
package com.evsatro.evsatro.tool;

public class NetworkDisabledException extends NetworkException {
}
