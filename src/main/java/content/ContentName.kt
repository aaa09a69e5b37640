package content

import android.content.Context
import android.net.Uri

/**
 * The text value of one column (such as the display name) of the content at uri, or null when the
 * provider has no row for it.
 */
fun Context.resolveContentName(uri: Uri, column: String): String? =
    contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
    }
