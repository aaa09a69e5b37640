/*
 * IOException wrapping a cause; its message comes from that cause's toString().
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class NetworkConnectionError(cause: Throwable) : IOException(cause)
