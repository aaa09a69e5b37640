/*
 * Skips null and returns false for it, otherwise returns the result of add.
 */
@file:JvmName("KotUtilKt")

package com.evsatro.cloudikephotos.core.utils

fun <T> MutableList<T>.addNotNull(t: T?): Boolean {
    return t?.let {
        this.add(it)
    } ?: false
}
