package com.evsatro.cloudikecleaner.core.cleaner

/**
 * Kind of trash a cleaner handles. UNKNOWN marks a cleaner or an argument without a real type.
 */
enum class CleanerType {
    DOWNLOAD,
    THUMBNAIL,
    PHOTO,
    APK,
    UNKNOWN,
}
