/*
 * Retrofit factory that wraps call adapters so failures are turned into app-specific exceptions.
 */
package com.evsatro.cloudikecleaner.rest.adapter

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class CallAdapterFactory : CallAdapter.Factory() {
    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the next registered factory.
        if (getRawType(returnType) != Call::class.java) {
            return null
        }

        // A raw Call without a type argument is left to other factories.
        if (returnType !is ParameterizedType || returnType.actualTypeArguments.size != 1) {
            return null
        }

        // nextCallAdapter skips this factory, so the wrapper delegates to whichever adapter would
        // otherwise have handled the type.
        @Suppress("UNCHECKED_CAST")
        val delegateAdapter = retrofit.nextCallAdapter(
            this,
            returnType,
            annotations
        ) as CallAdapter<Any, Call<*>>

        return CallAdapterWithExceptionMapping(delegateAdapter)
    }
}
