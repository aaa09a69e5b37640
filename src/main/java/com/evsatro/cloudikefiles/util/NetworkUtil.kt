/*
 * Writes a description of the active network to the main logger, or "null" when there is none,
 * using the context held by FileManager.
 */
package com.evsatro.cloudikefiles.util

import android.content.Context
import android.net.ConnectivityManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikelog.Logger

object NetworkUtil {

    fun logNetworkState(){
        val cm = (FileManager.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = cm.activeNetworkInfo
        Logger.main().d("NetworkUtil", "Network: ${network ?: "null"}")
    }
}
