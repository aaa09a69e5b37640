/*
 * Increment helpers that return a fresh copy with one tally raised by count; a null receiver
 * counts as all zeros.
 */
package com.evsatro.cloudikephotos.core.timeline.eventstorage

fun MediaEventCounter?.addOpen(count: Int = 1): MediaEventCounter {
    // A map miss therefore starts from zero, so null.addOpen() gives (1, 0, 0).
    val c = this ?: MediaEventCounter.createDefault()
    return c.copy(openCount = c.openCount + count)
}

fun MediaEventCounter?.addView(count: Int = 1): MediaEventCounter {
    val c = this ?: MediaEventCounter.createDefault()
    return c.copy(viewCount = c.viewCount + count)
}

fun MediaEventCounter?.addSend(count: Int = 1): MediaEventCounter {
    val c = this ?: MediaEventCounter.createDefault()
    return c.copy(sendCount = c.sendCount + count)
}
