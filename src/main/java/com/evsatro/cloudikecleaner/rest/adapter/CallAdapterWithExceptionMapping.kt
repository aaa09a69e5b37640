/*
 * Adapter that forwards the response type unchanged and hands the delegate a call wrapped for
 * exception mapping.
 */
package com.evsatro.cloudikecleaner.rest.adapter

import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class CallAdapterWithExceptionMapping(
    private val delegateAdapter: CallAdapter<Any, Call<*>>
) : CallAdapter<Any, Call<*>> {
    override fun responseType(): Type = delegateAdapter.responseType()

    override fun adapt(call: Call<Any>): Call<*> =
        delegateAdapter.adapt(CallWithExceptionMapping(call))
}
