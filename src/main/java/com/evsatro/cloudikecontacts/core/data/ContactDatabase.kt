/*
 * Room database holding the accounts table, kept as one instance for the whole process.
 * initDataBase builds it from a context and must run before personalDb is read, because reading an
 * unset lateinit property throws.
 */
package com.evsatro.cloudikecontacts.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import com.evsatro.cloudikecontacts.core.data.dao.AccountDao
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity

@Database(
    entities = [AccountEntity::class],
    views = [],
    version = 1,
    exportSchema = false
)
abstract class ContactDatabase : RoomDatabase() {

    companion object {
        private const val DB_NAME = "evsatro_contacts.db"
        /**
         * Volatile so an instance assigned on one thread is seen by other threads.
         */
        @Volatile
        lateinit var personalDb: ContactDatabase
            private set

        fun initDataBase(cxt: Context) {
            val migrations = emptyArray<Migration>()

            val builderPersonal = Room.databaseBuilder(cxt, ContactDatabase::class.java, DB_NAME)
            builderPersonal.addMigrations(*migrations)
            // There are no migrations, so opening a file with a higher schema version wipes and
            // recreates the database instead of failing.
            builderPersonal.fallbackToDestructiveMigrationOnDowngrade()
            personalDb = builderPersonal.build()

        }
    }

    abstract fun accountDao(): AccountDao
}
