/*
 * The instance methods each answer one interface with a fixed result or a single delegated call.
 * The companion holds string builders, hash combiners and argument checks that can be called
 * without an instance. No method keeps or shares state between calls.
 */
package app.support

import android.content.Context
import android.media.UnsupportedSchemeException
import android.os.Bundle
import android.util.JsonReader

import handlers.ResultHandler

import com.evsatro.cloudikefiles.core.cache.Cache
import com.evsatro.cloudikephotos.core.rest.dto.LinkDto
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.drm.f_2
import com.google.android.exoplayer2.drm.g_2
import com.google.firebase.concurrent.ExecutorsRegistrar

import modules.Module
import modules.ModuleRegistrar

import defaults.DefaultModule

import events.ComponentHolder
import events.EventListener

import java.util.LinkedHashMap
import java.util.UUID

import kotlin.jvm.internal.Intrinsics

import util.Component
import util.ConfigProvider
import util.Logger2

import runtime.AppRuntime

import storage.StatementRunner

import subscription.EventSubscriber
import subscription.Subscription

import executors.ExecutorProvider
import executors.LifecycleOwnerRef

import json.JsonUtils
import provider.ModuleProvider
import provider.Task

/** Implements several small callback interfaces and holds shared string and hash helpers. */
class AppBindings() : ModuleProvider, JsonUtils.JsonTypeAdapter, f_2.c_2, EventSubscriber, ModuleRegistrar,
    ResultHandler, ConfigProvider.ConfigListener, ExecutorProvider {

    // The arguments are not used.
    constructor(event: EventListener.Event?, first: Int, second: Int) : this()

    companion object {
        @JvmStatic
        fun mulDivAdd(value: Int, multiplier: Int, divisor: Int, offset: Int): Int {
            return value * multiplier / divisor + offset
        }

        @JvmStatic
        fun combineLongHash(value: Long, offset: Int, multiplier: Int): Int {
            return (value.hashCode() + offset) * multiplier
        }

        @JvmStatic
        fun combineListHash(list: List<*>, offset: Int, multiplier: Int): Int {
            return (list.hashCode() + offset) * multiplier
        }

        @JvmStatic
        fun concat(prefix: String, value: Int, suffix: String?): String {
            return StringBuilder(prefix).append(value).append(suffix).toString()
        }

        @JvmStatic
        fun finishWithInt(builder: StringBuilder, value: Int, end: Char): String {
            builder.append(value)
            builder.append(end)
            return builder.toString()
        }

        @JvmStatic
        fun finishWithLink(builder: StringBuilder, dto: LinkDto?, end: Char): String {
            builder.append(dto)
            builder.append(end)
            return builder.toString()
        }

        @JvmStatic
        fun finishWithString(builder: StringBuilder, value: String?, end: Char): String {
            builder.append(value)
            builder.append(end)
            return builder.toString()
        }

        @JvmStatic
        fun finishWithBoolean(builder: StringBuilder, value: Boolean, end: Char): String {
            builder.append(value)
            builder.append(end)
            return builder.toString()
        }

        @JvmStatic
        fun finishWithSize(list: List<*>, builder: StringBuilder, suffix: String?): String {
            AppRuntime.append(builder, list.size)
            builder.append(suffix)
            return builder.toString()
        }

        @JvmStatic
        fun buildWithInts(prefix: String, first: Int, separator: String?, second: Int, suffix: String?): StringBuilder {
            return StringBuilder(prefix).append(first).append(separator).append(second).append(suffix)
        }

        @JvmStatic
        fun buildWithLong(prefix: String, value: Long, suffix: String?): StringBuilder {
            return StringBuilder(prefix).append(value).append(suffix)
        }

        @JvmStatic
        fun fail(first: Int, second: Int, type: Class<*>?) {
            throw NullPointerException()
        }

        @JvmStatic
        fun checkContext(context: Context?, name: String) {
            Intrinsics.checkNotNullParameter(context, name)
            LinkedHashMap<Any?, Any?>()
        }

        @JvmStatic
        fun logWithInt(prefix: String, value: Int, tag: String?) {
            Logger2.log(tag, StringBuilder(prefix).append(value).toString())
        }

        @JvmStatic
        fun executeAll(runner: StatementRunner, first: String?, second: String?, third: String?, fourth: String?) {
            runner.execute(first)
            runner.execute(second)
            runner.execute(third)
            runner.execute(fourth)
        }

        @JvmStatic
        fun hasKey(bundle: Bundle?, name: String, type: Class<*>, key: String?): Boolean {
            Intrinsics.checkNotNullParameter(bundle, name)
            bundle!!.classLoader = type.classLoader
            return bundle.containsKey(key)
        }
    }

    override fun createModules(): Array<Module> {
        // Builds a new one-element array on every call, so each caller gets its own DefaultModule.
        return arrayOf<Module>(DefaultModule())
    }

    override fun apply(value: Any?): Any? {
        // A non-null value that isn't a Component throws ClassCastException; a null value is
        // wrapped as null.
        return ComponentHolder(value as Component?)
    }

    override fun read(reader: JsonReader?): Any? {
        return JsonUtils.parse(reader)
    }

    // Falls back to a placeholder DRM when the framework one can't be created.
    override fun d(uuid: UUID?): f_2 {
        // Any Exception thrown while building g_2, whether UnsupportedSchemeException or another
        // type, ends at the log line and the fallback return below.
        try {
            return g_2(uuid)
        } catch (e: UnsupportedSchemeException) {
            try {
                throw UnsupportedDrmException(e)
            } catch (ignored: UnsupportedDrmException) {
            }
        } catch (e: Exception) {
            try {
                throw UnsupportedDrmException(e)
            } catch (ignored: UnsupportedDrmException) {
            }
        }
        Logger2.error("FrameworkMediaDrm", "Failed to instantiate a FrameworkMediaDrm for uuid: $uuid.")
        return com.google.android.exoplayer2.drm.d()
    }

    override fun create(container: LifecycleOwnerRef?): Any? {
        // The container argument is not used.
        return ExecutorsRegistrar.a.get()
    }

    /**
     * The cast target is non-nullable, so both null and a value of another type throw.
     */
    override fun invoke(value: Any?) {
        // Only checks the type of the value.
        value as EventListener
    }

    override fun resolve(task: Task?): Any {
        // Returns the same boxed 403 for every task, including null.
        return 403
    }

    override fun subscribe(emitter: Subscription?) {
        // The emitter, even null, goes straight to Cache.queryAllCacheFiles.
        Cache.queryAllCacheFiles(emitter)
    }
}
