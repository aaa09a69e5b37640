/*
 * addNotNull adds a non-null element and returns add's result, or returns false for null.
 * mutuallyExclusiveNull is true only when exactly one argument is null.
 */
package com.evsatro.cloudikefiles.util

fun <T> MutableList<T>.addNotNull(element: T?) = element?.run {
    add(element)
} ?: false

fun mutuallyExclusiveNull(field1: Any?, field2: Any?) =
    (field1 != null && field2 == null ||
            field1 == null && field2 != null)
