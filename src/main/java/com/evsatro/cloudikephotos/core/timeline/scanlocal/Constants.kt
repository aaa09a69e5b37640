/*
 * Defines a shared minimum media size of 320 by 240.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.graphics.Point

val MIN_MEDIA_DIMENSIONS = Point(320, 240)
