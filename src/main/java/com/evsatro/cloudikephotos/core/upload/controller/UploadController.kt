/*
 * Contract for a component that is switched on with start() and off with stop().
 */
package com.evsatro.cloudikephotos.core.upload.controller

interface UploadController {
    fun start()
    fun stop()
}
