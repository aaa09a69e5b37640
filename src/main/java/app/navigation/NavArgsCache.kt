/*
 * Holds shared reflection state for navigation arguments: the single-Bundle parameter list and a
 * cache of fromBundle methods for each args type.
 */
package app.navigation

import android.os.Bundle
import collection.CacheMap
import app.reflect.TypedDescriptor
import java.lang.reflect.Method

object NavArgsCache {
    @JvmField val bundleParamTypes: Array<Class<Bundle>> = arrayOf(Bundle::class.java)
    @JvmField val argsMethodCache: CacheMap<TypedDescriptor<out NavArgs>, Method> = CacheMap()
}
