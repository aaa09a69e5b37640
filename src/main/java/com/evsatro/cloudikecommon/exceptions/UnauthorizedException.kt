/*
 * IOException for unauthorized responses; its message is the failing request URL and its cause is
 * the HttpException.
 */
package com.evsatro.cloudikecommon.exceptions

import java.io.IOException

import retrofit2.HttpException

class UnauthorizedException : IOException {
    constructor() : super()
    constructor(cause: HttpException) : super(cause.response()?.raw()?.request?.url?.toString(), cause)
}
