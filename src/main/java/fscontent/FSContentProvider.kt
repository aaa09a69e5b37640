/*
 * Lists the device's images and videos through one MediaStore query and turns each row into a
 * LocalItem. A lazily made shared instance on the application context serves callers that don't
 * pass their own context.
 */
package fscontent

import android.content.Context
import android.provider.MediaStore
import com.evsatro.cloudikelocalfs.LocalItem
import com.evsatro.evsatro.tool.appContext

/**
 * Reads the device's photos and videos from MediaStore, newest first, as LocalItems with their
 * file paths.
 */
class FSContentProvider(private val context: Context) {

    fun queryMedia(): List<LocalItem> {
        val items = arrayListOf<LocalItem>()
        @Suppress("DEPRECATION")
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.SIZE,
        )
        // The two placeholders are filled from args below, so only rows whose media type is image
        // or video match; other files in the external Files table are left out.
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        // When the resolver returns a null cursor, nothing is added and an empty list is returned;
        // use closes the cursor even if reading a row throws.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, args,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by index, so indices 0 to 4 must follow the projection's order.
                // Rows with no path are dropped, and a missing name falls back to the path's last
                // segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
                val path = cursor.getString(0) ?: continue
                items += LocalItem(
                    name = cursor.getString(1) ?: path.substringAfterLast('/'),
                    path = path,
                    type = LocalItem.FileType.MimeTypeMapper.fromMimeType(cursor.getString(2)),
                    // MediaStore keeps seconds; LocalItem keeps milliseconds.
                    modified = cursor.getLong(3) * 1000,
                    size = cursor.getLong(4),
                )
            }
        }
        return items
    }

    companion object {
        val fsContentProvider by lazy { FSContentProvider(appContext) }
    }
}
