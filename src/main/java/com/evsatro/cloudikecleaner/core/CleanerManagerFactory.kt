/*
 * Holds one lazily created CleanerManagerImpl. initAndGet must run before cleanerManager is read,
 * or the getter throws UninitializedPropertyAccessException.
 */
package com.evsatro.cloudikecleaner.core

import android.content.Context

object CleanerManagerFactory {

    private var _cleanerManager: CleanerManager? = null
    val cleanerManager: CleanerManager
        get() = _cleanerManager
            ?: throw UninitializedPropertyAccessException("lateinit property cleanerManager has not been initialized")

    /**
     * Only the first call's context is used; later calls return the existing instance.
     */
    fun initAndGet(context: Context): CleanerManager {
        if (_cleanerManager == null) {
            _cleanerManager = CleanerManagerImpl(context)
        }
        return cleanerManager
    }
}
