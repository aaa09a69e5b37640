/*
 * Holds the external storage root directory, read once when an instance is created.
 */
package app.storage

import android.os.Environment
import java.io.File

class ExternalStorageHelper {
    private val rootStorageDirectory: File = Environment.getExternalStorageDirectory()
}
