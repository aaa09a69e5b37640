package com.evsatro.cloudikecleaner

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Test stand-in for the device's media provider (authority "media"): rows of files on disk, per
 * collection uri; an item's uri reads its row and opens its file. Deleting a row deletes its file.
 */
class TestMediaStore : ContentProvider() {

    private class Row(val id: Long, val file: File)

    private val rows = mutableMapOf<String, MutableList<Row>>()
    private var nextId = 1L

    /** Adds a file to a collection (for example MediaStore.Downloads.EXTERNAL_CONTENT_URI); returns its row id. */
    fun add(collection: Uri, file: File): Long =
        nextId++.also { rows.getOrPut(collection.toString()) { mutableListOf() }.add(Row(it, file)) }

    private fun find(uri: Uri): Pair<MutableList<Row>, Row>? {
        val collection = uri.buildUpon().path(uri.pathSegments.dropLast(1).joinToString("/", "/")).build()
        val list = rows[collection.toString()] ?: return null
        val id = ContentUris.parseId(uri)
        return list.firstOrNull { it.id == id }?.let { list to it }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        // a collection lists its rows; an item uri (a collection's uri and a row id) its row
        val found = rows[uri.toString()] ?: uri.lastPathSegment?.toLongOrNull()?.let { find(uri)?.second }?.let { listOf(it) }
        found.orEmpty().filter { it.file.exists() }.forEach { row ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> row.id
                    MediaStore.MediaColumns.SIZE -> row.file.length()
                    MediaStore.MediaColumns.DATA -> row.file.absolutePath
                    MediaStore.MediaColumns.DISPLAY_NAME -> row.file.name
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (list, row) = find(uri) ?: return 0
        list.remove(row)
        return if (row.file.delete()) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(find(uri)!!.second.file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
