/*
 * Holds one linked account and its import status; state starts as "not added" and every counter
 * defaults to zero.
 */
package app.accounts

data class LinkedAccountInfo(
    val accountId: String,
    var name: String? = null,
    var type: String? = null,
    val importTaskId: String? = null,
    val state: String = "not added",
    val sourcePath: String? = null,
    val destinationPath: String = "",
    val itemsCount: Int = 0,
    val itemsImported: Int = 0,
    val progress: Int = 0,
    val resultCode: Int = 0,
)
