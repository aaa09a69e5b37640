/*
 * Builds a log tag suffix: -F- for foreground, -P- otherwise.
 */
@file:JvmName("LogUtilKt")

package com.evsatro.cloudikephotos.core.utils

fun tagSuffix(isForeground: Boolean) = if (isForeground) "-F-" else "-P-"
