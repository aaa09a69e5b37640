/*
 * Wraps each call in ErrorMappingCall before the next adapter adapts it, so the adapted result
 * reports mapped errors.
 */
package errormapping

import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class ErrorMappingCallAdapter(
    val delegateAdapter: CallAdapter<Any, Call<*>>
) : CallAdapter<Any, Call<*>> {
    override fun adapt(call: Call<Any>): Call<*> =
        delegateAdapter.adapt(ErrorMappingCall(call))
    override fun responseType(): Type = delegateAdapter.responseType()
}
