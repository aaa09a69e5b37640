package errormapping

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * ErrorMappingCallAdapterFactory creates call adapters that intercept
 * network exceptions from Retrofit and map them to internally used types.
 */
class ErrorMappingCallAdapterFactory : CallAdapter.Factory() {
    override operator fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, Call<*>>? {
        // Only Call<T> with exactly one type argument is handled; returning null lets Retrofit try
        // the next factory.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType
            || returnType.actualTypeArguments.size != 1) {
            return null
        }
        // The next adapter in the chain does the real adaptation; this factory only inserts the
        // wrapper.
        return ErrorMappingCallAdapter(
            retrofit.nextCallAdapter(
                this, returnType, annotations
            ) as CallAdapter<Any, Call<*>>
        )
    }
}
