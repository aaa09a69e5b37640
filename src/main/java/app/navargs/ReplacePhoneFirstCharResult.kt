/*
 * Immutable pair of a replaced flag and a prefix string, both defaulted when omitted.
 */
package app.navargs

data class ReplacePhoneFirstCharResult(
    val replaced: Boolean = false,
    val prefix: String = ""
)
