package network

import com.evsatro.cloudikelog.Logger
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Writes the lines of OkHttp's logging interceptor to the app's log.
 */
class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Logger.main().v("Http", message)
    }
}
