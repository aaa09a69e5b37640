/*
 * IOException for an exceeded quota; it keeps the HTTP error as its cause and the request URL as
 * its message.
 */
package com.evsatro.cloudikecommon.exceptions

import java.io.IOException

import retrofit2.HttpException

class QuotaExceededException : IOException {
    constructor() : super()

    constructor(httpException: HttpException) : super(
        httpException.response()?.raw()?.request?.url?.toString(),
        httpException
    )
}
