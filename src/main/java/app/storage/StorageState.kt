/*
 * Process-wide mutable holders for the app context and storage helper, both null until assigned.
 */
package app.storage

import android.annotation.SuppressLint
import android.content.Context

object StorageState {

    @SuppressLint("StaticFieldLeak")
    @JvmField
    var appContext: Context? = null

    @JvmField
    var helper: ExternalStorageHelper? = null
}
