package utils

import android.net.Uri
import android.provider.OpenableColumns
import com.evsatro.evsatro.tool.appContext
import java.io.File

/**
 * The file behind a uri: a file uri gives its own file; a content uri is copied into the app's
 * cache under its display name, so the copy can be read as a file. Null when the uri has no data.
 */
fun Uri.uriToFile(): File? {
    if (scheme == "file") return path?.let { File(it) }
    val resolver = appContext.contentResolver
    val name = resolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: lastPathSegment ?: "file"
    val dir = File(appContext.cacheDir, "opened").apply { mkdirs() }
    val target = File(dir, File(name).name)
    val input = resolver.openInputStream(this) ?: return null
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    return target
}
