/*
 * Stores four long values (last backup start, local and remote dates, and a backup frequency) in
 * one private SharedPreferences file. Each getter returns 0 when its key was never written or has
 * been cleared. Each setter saves through an asynchronous apply().
 */
package com.evsatro.cloudikecontacts.core.prefs

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    companion object {
        private const val PREF_NAME = "com.evsatro.cloudikecontacts.core.Prefs"

        private const val KEY_LAST_BACKUP_START_DATE = "lastBackupStartDate"
        private const val KEY_LAST_BACKUP_LOCAL_DATE = "lastBackupLocalDate"
        private const val KEY_LAST_BACKUP_REMOTE_DATE = "lastBackupRemoteDate"
        private const val KEY_BACKUP_FREQUENCY = "backupFrequency"
    }

    /**
     * MODE_PRIVATE limits access to this app. The same PREF_NAME must be used wherever these
     * values are read, or they appear to be 0.
     */
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(
        PREF_NAME,
        Context.MODE_PRIVATE
    )

    var lastBackupStartDate: Long
        get() = sharedPrefs.getLong(KEY_LAST_BACKUP_START_DATE, 0)
        set(value) {
            // apply() updates the in-memory copy at once, so a getter called right after this sees
            // the new value, but the disk write finishes in the background.
            sharedPrefs.edit()
                .putLong(KEY_LAST_BACKUP_START_DATE, value)
                .apply()
        }

    var lastBackupLocalDate: Long
        get() = sharedPrefs.getLong(KEY_LAST_BACKUP_LOCAL_DATE, 0)
        set(value) {
            sharedPrefs.edit()
                .putLong(KEY_LAST_BACKUP_LOCAL_DATE, value)
                .apply()
        }

    var lastBackupRemoteDate: Long
        get() = sharedPrefs.getLong(KEY_LAST_BACKUP_REMOTE_DATE, 0)
        set(value) {
            sharedPrefs.edit()
                .putLong(KEY_LAST_BACKUP_REMOTE_DATE, value)
                .apply()
        }

    var backupFrequency: Long
        get() = sharedPrefs.getLong(KEY_BACKUP_FREQUENCY, 0)
        set(value) {
            sharedPrefs.edit()
                .putLong(KEY_BACKUP_FREQUENCY, value)
                .apply()
        }


    /**
     * Removes every key in this file, not just the four above, so all getters return 0 afterwards.
     */
    fun clear() {
        sharedPrefs.edit()
            .clear()
            .apply()
    }

}
