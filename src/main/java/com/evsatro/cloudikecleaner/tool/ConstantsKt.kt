/*
 * Shared constants: size units built by repeated multiplication by 1024, the coroutine name the
 * library checks for, and the message thrown outside that scope.
 */
package com.evsatro.cloudikecleaner.tool

const val LIBRARY_SCOPE_NAME = "CLEANER_SCOPE_NAME"
const val KiB = 1024L
const val MiB = KiB * 1024L
const val GiB = MiB * 1024L
const val WRONG_SCOPE_EXCEPTION_MESSAGE = """This method can only be run from the library CoroutineScope!
    Example:
        CleanerManagerFactory.cleanerManager.scope.launch {
            CleanerManagerFactory.cleanerManager.downloads.analyze()
        }
"""
