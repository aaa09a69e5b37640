/*
 * With detail "x" and list [A], the message is "x; + [A]"; without detail it is "[A]".
 */
package com.evsatro.cloudikecommon.exceptions

class PermissionsNotGrantedException(
    val permissionList: List<String> = emptyList(),
    detail: String? = null
) : Exception(detail?.plus("; + $permissionList") ?: permissionList.toString())
