/*
 * String helpers for logging: a fixed divider line and removal of the `jwt` query parameter from
 * URLs.
 */
package com.evsatro.cloudikefiles.util

val logDivider = "-".repeat(100)

/**
 * Example: "a?x=1&jwt=t&y=2" folds from "a?" to "a?x=1", skips jwt and ends as "a?x=1&y=2"; any
 * text after a second '?' is dropped.
 */
fun String.excludeJwt(): String {
    val parts = split('?')
    return parts[0].let { cleaned ->
        if (parts.size > 1) {
            "$cleaned?".let {
                parts[1].split("&").fold(it) { result, queryItem ->
                    if (queryItem.split("=")[0] != "jwt")
                        (if (result.last() != '?') "$result&" else result) + queryItem
                    else result
                }
            }
        } else cleaned
    }
}
