/*
 * Holds two untyped values, primary and secondary, and each callback method casts them to the
 * types it needs before forwarding to another object's method. Only a, i and invoke branch on
 * kind; the other callbacks always forward the same way. The main logic is in a: it builds one
 * entry per format of a track group and, on its non-10 path, first works out a pixel cap from
 * caps.y and caps.z. The casts fail with ClassCastException if the adapter is built with values
 * that do not match the callback being used.
 */
package com.evsatro.cloudikefiles.core.download

import android.content.Context
import android.content.Intent
import android.graphics.Point
import bd.l_2
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.filebrowser.FetchItemContent
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikephotos.core.timeline.OperationResult
import com.evsatro.cloudikephotos.core.timeline.TimelineOperations
import com.google.android.exoplayer2.w_2
import com.google.common.collect.ImmutableList
import h8.e_2
import io.realm.t_2
import k8.m_2
import kotlin.jvm.internal.Ref
import n6.s_2
import t9.g_2
import w7.r_2

// Shared implementation of several callbacks; [kind] selects the behaviour where one interface serves more than one use.
public class DownloadTaskAdapter(
    val primary: Any?,
    val kind: Int,
    val secondary: Any?,
) : t_2.a_2,
    xd.f_2<Any?, Any?>,
    v6.a_2.a_3<Any?>,
    m_2.a_2<Any?>,
    m_2.b_2<Any?>,
    e_2.g_2.a_2<Nothing>,
    t9.c_2<Any?>,
    t9.a_2<Any?, Any?>
{
    @Suppress("UNCHECKED_CAST")
    override fun a(index: Int, group: r_2, formatSupport: IntArray): List<Nothing> {
        return when (kind) {
            10 -> {
                val caps = primary as e_2.c_2
                val preferredLanguage = secondary as String
                val builder = ImmutableList.Builder<Any>()
                for (i in 0 until group.b) {
                    builder.add(e_2.f_2(index, group, i, caps, formatSupport[i], preferredLanguage))
                }
                builder.build()
            }
            else -> {
                val caps = primary as e_2.c_2
                val override = secondary as IntArray
                val overrideFormatIndices = override[index]
                val viewportWidth = caps.y
                val viewportHeight = caps.z
                val maxVideoPixels: Int
                // If either caps dimension is Int.MAX_VALUE there is no cap, and every format is
                // marked within constraints.
                if (viewportWidth != Int.MAX_VALUE && viewportHeight != Int.MAX_VALUE) {
                    // Smallest pixel count among formats that still fill the viewport
                    var minPixelsFittingViewport = Int.MAX_VALUE

                    for (j in 0 until group.b) {
                        val format = group.t[j]
                        val formatWidth = format.G
                        if (formatWidth > 0) {
                            val formatHeight = format.H
                            if (formatHeight > 0) {
                                // With caps.A set, a format whose orientation differs from the
                                // viewport's is compared against the swapped viewport, so a
                                // portrait video is measured against a portrait-shaped area.
                                val viewportAspectCorrected = if (caps.A && (formatWidth > formatHeight) != (viewportWidth > viewportHeight)) {
                                    Pair(viewportHeight, viewportWidth)
                                } else {
                                    Pair(viewportWidth, viewportHeight)
                                }
                                // Comparing a and b cross-multiplies the two aspect ratios with no
                                // division. Adding formatWidth - 1 (or formatHeight - 1) before
                                // dividing rounds the scaled side up.
                                val a = formatWidth * viewportAspectCorrected.second
                                val b = formatHeight * viewportAspectCorrected.first
                                val scaledViewportDimension = if (a >= b) {
                                    // Video is relatively wider: fit to the viewport width
                                    val w = viewportAspectCorrected.first
                                    val h = (b + formatWidth - 1) / formatWidth
                                    Point(w, h)
                                } else {
                                    // Video is relatively taller: fit to the viewport height
                                    val w = (a + formatHeight - 1) / formatHeight
                                    val h = viewportAspectCorrected.second
                                    Point(w, h)
                                }

                                val formatPixels = formatWidth * formatHeight
                                // The 0.98 factor lets a format 2% smaller than the scaled
                                // viewport still count. With a 1920x1080 viewport, 1280x720 scales
                                // to 1920x1080 and fails (1280 < 1881). 1920x1080 (2073600 pixels)
                                // and 3840x2160 (8294400 pixels) both pass, so the cap becomes
                                // 2073600.
                                if (formatWidth >= (scaledViewportDimension.x * 0.98f).toInt()
                                    && formatHeight >= (scaledViewportDimension.y * 0.98f).toInt()
                                ) {
                                    if (formatPixels < minPixelsFittingViewport) {
                                        minPixelsFittingViewport = formatPixels
                                    }
                                }
                            }
                        }
                    }
                    // If no format fills the viewport, the value stays Int.MAX_VALUE, which means
                    // no cap.
                    maxVideoPixels = minPixelsFittingViewport
                } else {
                    maxVideoPixels = Int.MAX_VALUE
                }
                val builder = ImmutableList.Builder<Any>()

                for (m in 0 until group.b) {
                    val format = group.t[m]
                    val formatWidth = format.G
                    val formatHeight = format.H
                    // A format with an unknown side gets -1, so it is within constraints only when
                    // there is no cap.
                    val formatPixels = if (formatWidth != -1 && formatHeight != -1) formatWidth * formatHeight else -1
                    val withinMaxConstraints = maxVideoPixels == Int.MAX_VALUE || (formatPixels != -1 && formatPixels <= maxVideoPixels)
                    builder.add(e_2.h_2(index, group, m, caps, formatSupport[m], overrideFormatIndices, withinMaxConstraints))
                }
                builder.build()
            }
        } as List<Nothing>
    }

    /**
     * Forwards to TimelineOperations.finishDeletePhotos with primary as the photo list, secondary
     * as the operations object and key as the operation result.
     */
    override fun apply(key: Any?): Any? {
        val photos = TimelineOperations.finishDeletePhotos(
            primary as ArrayList<*>,
            secondary as TimelineOperations,
            key as OperationResult
        )
        return photos
    }

    override fun execute(): Any? {
        return (primary as t6.f_2).c.O(secondary as s_2)
    }

    /**
     * Passes flags, together with the u field of primary, through z6.b_2.b_3, and calls g on the
     * target with secondary.
     */
    override fun f(target: Any?, flags: k8.i_2) {
        (target as z6.b_2).g(
            secondary as w_2,
            z6.b_2.b_3(flags, (primary as z6.t_2).u)
        )
    }

    /**
     * Ignores the completed task and hands the Intent held in secondary to primary.a.
     */
    override fun g(task: g_2<Any?>) {
        (primary as bd.i_2).a(secondary as Intent)
    }

    @Suppress("UNCHECKED_CAST")
    override fun i(t: t_2) {
        when (kind) {
            // Kind 0 fills a shared ObjectRef from the cache model. Every other kind saves item
            // content using primary as FileMetadata and secondary as a String.
            0 -> DownloadContentFromCacheOnSub.copyCacheEntryToModel(primary as Ref.ObjectRef<FileMetadata>, secondary as FileCacheModel, t)
            else -> FetchItemContent.saveItemContent(primary as FileMetadata, secondary as String, t)
        }
    }

    override fun invoke(t: Any?) {
        when (kind) {
            // These listener kinds do nothing besides the type check
            4 -> t as z6.b_2
            5 -> t as z6.b_2
            6 -> t as z6.b_2
            8 -> t as z6.b_2
            else -> (t as z6.b_2).e(primary as z6.b_2.a_2, secondary as w7.h_2)
        }
    }

    override fun j(task: g_2<Any?>): Any? {
        val context = primary as Context
        val intent = secondary as Intent
        // The task is replaced only when a9.f_2.a() holds and task.i() equals 402. In every other
        // case the original task passes through unchanged.
        return if (a9.f_2.a() && (task.i() as Int) == 402) {
            l_2.a(context, intent).e(Runnable::run, a4.a_2())
        } else {
            task
        }
    }
}
