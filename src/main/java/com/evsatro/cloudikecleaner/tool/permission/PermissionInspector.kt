/*
 * Checks a list of permissions and fails with a lazily built message.
 */
package com.evsatro.cloudikecleaner.tool.permission

interface PermissionInspector {
    suspend fun check(permissionList: List<String>, message: () -> Any)
}
