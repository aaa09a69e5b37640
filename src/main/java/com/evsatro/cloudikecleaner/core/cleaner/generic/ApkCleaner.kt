/*
 * Binds the APK cleaner type to GenericCleaner, with the injected helpers and one storage
 * permission chosen by the device's API level.
 */
package com.evsatro.cloudikecleaner.core.cleaner.generic

import android.os.Build
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector
import javax.inject.Inject

/**
 * On API 30 (R) or newer the single required permission is MANAGE_EXTERNAL_STORAGE, and on API 29
 * it is WRITE_EXTERNAL_STORAGE. The super call passes conditionManager before permissionInspector.
 */
class ApkCleaner @Inject constructor(
    logger: LoggerWrapper,
    permissionInspector: PermissionInspector,
    conditionManager: ConditionManager,
    repository: GenericRepository
) : GenericCleaner(
    logger,
    listOf(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "android.permission.MANAGE_EXTERNAL_STORAGE" else "android.permission.WRITE_EXTERNAL_STORAGE"),
    conditionManager,
    permissionInspector,
    repository,
    CleanerType.APK
)
