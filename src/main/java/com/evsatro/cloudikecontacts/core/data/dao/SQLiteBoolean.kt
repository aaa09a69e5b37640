package com.evsatro.cloudikecontacts.core.data.dao

/**
 * SQLite keeps booleans as integers.
 */
object SQLiteBoolean {
    const val FALSE = 0
    const val TRUE = 1
}
