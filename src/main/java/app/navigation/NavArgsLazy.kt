/*
 * Lazily builds a navigation-arguments object the first time getValue is called. It asks
 * argsProducer for a Bundle and reflectively invokes the args type's static fromBundle(Bundle).
 * The result is kept in cachedArgs, so later calls return the same object without calling the
 * producer again.
 */
package app.navigation

import android.os.Bundle
import functions.Function0
import kotlin.jvm.internal.ClassReference
import app.reflect.TypedDescriptor
import utils.ExceptionUtilsKt
import app.version.DialogStateHolder

class NavArgsLazy<Args : NavArgs>(
    classReference: ClassReference,
    @JvmField val argsProducer: Function0<Bundle>
) : DialogStateHolder {
    @JvmField var cachedArgs: Args? = null

    @Suppress("UNCHECKED_CAST")
    @JvmField val navArgsClass: TypedDescriptor<Args> = classReference as TypedDescriptor<Args>

    override fun getValue(): Args {
        var args = cachedArgs
        if (args == null) {
            val bundle = argsProducer.invoke()
            val methodCache = NavArgsCache.argsMethodCache
            // The method lookup is shared across instances through NavArgsCache, so getMethod runs
            // only on a cache miss for a type; if there is no fromBundle(Bundle), getMethod throws
            // NoSuchMethodException.
            val method = methodCache.getOrDefault(navArgsClass, null)
                ?: ExceptionUtilsKt.javaClassOf(navArgsClass)
                    .getMethod("fromBundle", *NavArgsCache.bundleParamTypes)
                    .also { methodCache.put(navArgsClass, it) }
            @Suppress("UNCHECKED_CAST")
            val result = method.invoke(null, bundle) as Args
            args = result
            cachedArgs = args
        }
        return args
    }
}
