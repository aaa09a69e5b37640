package com.evsatro.cloudikephotos.features.extension

import com.evsatro.cloudikephotos.features.extension.cleaner.CleanerExt

/**
 * Extensions container
 */
class Extensions {
    /**
     * Android cleaner extension
     */
    val cleaner = CleanerExt()
}
