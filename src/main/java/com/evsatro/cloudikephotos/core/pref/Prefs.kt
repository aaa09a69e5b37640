/*
 * Stores per-library state in one of two private SharedPreferences files, chosen once in the
 * constructor by the family flag, so personal and family data never share keys. Most values are
 * Longs that read back as 0 when unset. There is also a per-album value keyed by album id, and the
 * user object is kept as a Gson JSON string. Every setter writes through apply(), so the in-memory
 * value changes at once while the disk write happens in the background.
 */
package com.evsatro.cloudikephotos.core.pref

import android.content.Context
import android.content.SharedPreferences
import com.evsatro.cloudikephotos.core.rest.dto.UserDto
import com.google.gson.Gson

/**
 * isFamily fixes the file for the life of the instance; reaching the other file takes a second
 * instance.
 */
class Prefs(context: Context, isFamily: Boolean) {

    private val sharedPrefs: SharedPreferences = if (isFamily) {
        context.getSharedPreferences(FAMILY_PREF_NAME, Context.MODE_PRIVATE)
    } else {
        context.getSharedPreferences(PERSONAL_PREF_NAME, Context.MODE_PRIVATE)
    }

    private val gson = Gson()

    // Clears everything except the background scan version
    fun clear() {
        // The version must be read before clearing, because afterwards the getter would return the
        // default 0 and the value would be lost.
        val scanVersion = backgroundScanVersion
        // This also removes every per-album key, since those live in the same file.
        sharedPrefs.edit().clear().apply()
        backgroundScanVersion = scanVersion
    }

    var photosLastUpdatedAt: Long
        get() = sharedPrefs.getLong(KEY_PHOTOS_LAST_UPDATED_AT, 0L)
        set(value) = sharedPrefs.edit().putLong(KEY_PHOTOS_LAST_UPDATED_AT, value).apply()

    var operationsLastUpdatedAt: Long
        get() = sharedPrefs.getLong(KEY_OPERATIONS_LAST_UPDATED_AT, 0L)
        set(value) = sharedPrefs.edit().putLong(KEY_OPERATIONS_LAST_UPDATED_AT, value).apply()

    var trashLastUpdatedAt: Long
        get() = sharedPrefs.getLong(KEY_TRASH_LAST_UPDATED_AT, 0L)
        set(value) = sharedPrefs.edit().putLong(KEY_TRASH_LAST_UPDATED_AT, value).apply()

    var trashOperationsLastCreatedAt: Long
        get() = sharedPrefs.getLong(KEY_TRASH_OPERATIONS_LAST_CREATED_AT, 0L)
        set(value) = sharedPrefs.edit().putLong(KEY_TRASH_OPERATIONS_LAST_CREATED_AT, value).apply()

    var deleteOperationsLastSubmitted: Long
        get() = sharedPrefs.getLong(KEY_DELETE_OPERATIONS_LAST_SUBMITTED_AT, 0L)
        set(value) = sharedPrefs.edit().putLong(KEY_DELETE_OPERATIONS_LAST_SUBMITTED_AT, value).apply()

    /**
     * The key is the prefix plus the id, e.g. album "a1" is stored under
     * "albumPhotosLastUpdatedAt-a1"; an album never set reads as 0.
     */
    fun getAlbumPhotosLastUpdatedAt(albumId: String): Long =
        sharedPrefs.getLong(PREFIX_ALBUM_PHOTOS_LAST_UPDATED_AT + albumId, 0L)

    fun setAlbumPhotosLastUpdatedAt(albumId: String, value: Long) =
        sharedPrefs.edit().putLong(PREFIX_ALBUM_PHOTOS_LAST_UPDATED_AT + albumId, value).apply()

    var backgroundScanVersion: Int
        get() = sharedPrefs.getInt(KEY_BACKGROUND_SCAN_VERSION, 0)
        set(value) = sharedPrefs.edit().putInt(KEY_BACKGROUND_SCAN_VERSION, value).apply()

    var userInfo: UserDto
        get() {
            val json = sharedPrefs.getString(KEY_USER_INFO, "")
            // A missing key yields the empty string, which Gson parses to null, so an empty
            // UserDto is returned instead of null.
            return gson.fromJson(json, UserDto::class.java) ?: UserDto()
        }
        set(value) {
            val json = gson.toJson(value)
            sharedPrefs.edit().putString(KEY_USER_INFO, json).apply()
        }

    companion object {

        private const val KEY_USER_INFO = "userInfo"

        private const val KEY_PHOTOS_LAST_UPDATED_AT = "photosLastUpdatedAt"
        private const val KEY_OPERATIONS_LAST_UPDATED_AT = "operationsLastUpdatedAt"

        private const val KEY_TRASH_LAST_UPDATED_AT = "photoTrashLastUpdatedAt"
        private const val KEY_TRASH_OPERATIONS_LAST_CREATED_AT = "photoTrashOperationsLastCreatedAt"
        private const val KEY_DELETE_OPERATIONS_LAST_SUBMITTED_AT = "deleteOperationsLastSubmittedAt"
        private const val PREFIX_ALBUM_PHOTOS_LAST_UPDATED_AT = "albumPhotosLastUpdatedAt-"

        private const val KEY_BACKGROUND_SCAN_VERSION = "backgroundScanVersion"

        private const val PERSONAL_PREF_NAME = "com.evsatro.cloudikephotos.core.PersonalPrefs"
        private const val FAMILY_PREF_NAME = "com.evsatro.cloudikephotos.core.FamilyPrefs"
    }
}
