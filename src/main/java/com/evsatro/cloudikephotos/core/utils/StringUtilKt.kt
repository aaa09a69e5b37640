/*
 * Formats millisecond durations as readable text and removes the jwt query parameter from URL-like
 * strings.
 */
@file:JvmName("StringUtilKt")

package com.evsatro.cloudikephotos.core.utils

/**
 * Splits milliseconds into zero-padded hours, minutes and seconds plus unpadded milliseconds, e.g.
 * 3725500 gives 01h:02m:05s:500mi.
 */
fun beautyTime(time: Long): String {
    val result = StringBuilder()
    time.run {
        (this / 1000 / 3600).also {
            result.append(this.makeNumberBeauty(it)).append("h:")
        }
        (this / 1000 % 3600 / 60).also {
            result.append(this.makeNumberBeauty(it)).append("m:")
        }
        (this / 1000 % 3600 % 60).also {
            result.append(this.makeNumberBeauty(it)).append("s:")
        }
        (this % 1000).also {
            result.append(it).append("mi")
        }
    }
    return result.toString()
}

private fun Long.makeNumberBeauty(number: Long): String = if (number < 10) "0$number" else "$number"

/**
 * Rebuilds the query from pairs whose key isn't jwt, e.g. a?jwt=x&b=1 gives a?b=1, and a?jwt=x
 * gives a?.
 */
fun String.excludeJwt(): String {
    val maint = split('?')
    var result: String = maint[0]
    if (maint.size > 1)
        result += "?"
    else
        return result
    maint[1].split("&").forEach {
        val keyVal = it.split("=")
        if (keyVal[0] != "jwt") {
            if (result.last() != '?') result += "&"
            result += it
        }
    }
    return result
}
