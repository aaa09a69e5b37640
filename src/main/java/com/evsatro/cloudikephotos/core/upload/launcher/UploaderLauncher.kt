/*
 * Two-call contract for starting and stopping upload work, implemented by UploaderLauncherImpl.
 */
package com.evsatro.cloudikephotos.core.upload.launcher

interface UploaderLauncher {
    fun start()
    fun stop()
}
