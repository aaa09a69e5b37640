/*
 * SSLException for pinning failures; the cast picks the String constructor overload.
 */
package com.evsatro.cloudikecommon.exceptions

import javax.net.ssl.SSLException

class SSLPinningException : SSLException {
    constructor() : super(null as String?)
    constructor(cause: SSLException) : super(cause)
}
