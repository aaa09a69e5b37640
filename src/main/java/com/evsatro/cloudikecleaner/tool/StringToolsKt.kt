/*
 * Formats milliseconds as zero-padded hours, minutes and seconds with unpadded milliseconds; for
 * example, 3723045 becomes "01h:02m:03s:45mi", and hours are never capped.
 */
package com.evsatro.cloudikecleaner.tool

fun beautyTime(mills: Long): String {
    fun makeNumberBeauty(number: Long): String {
        return if (number < 10) {
            "0$number"
        } else {
            "$number"
        }
    }

    val seconds = mills / 1000
    val hours = makeNumberBeauty(seconds / 3600)
    val min = makeNumberBeauty(seconds % 3600 / 60)
    val sec = makeNumberBeauty(seconds % 60)
    val millToShow = mills % 1000
    return "${hours}h:${min}m:${sec}s:${millToShow}mi"
}

const val logDivider = "\n "
