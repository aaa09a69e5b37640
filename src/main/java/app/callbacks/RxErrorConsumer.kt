/*
 * Handles Rx callbacks in one of two ways, chosen by kind. Kind 0 takes throwables from the global
 * Rx error handler and unwraps Rx wrapper exceptions to reach the real cause. It logs I/O and
 * interruption errors and moves on, and hands programming errors to the current thread's uncaught
 * exception handler. It logs a warning for anything else. Any other kind passes a Notification to
 * TaskAwaitHelper.
 */
package app.callbacks

import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logWarning
import com.evsatro.cloudikefiles.core.operation.TaskAwaitHelper
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import java.io.IOException
import java.net.SocketException

class RxErrorConsumer(val kind: Int) : Consumer<Any> {
    override fun accept(t: Any) {
        // Any kind other than 0 takes the Notification branch, so a throwable passed with a wrong
        // kind makes the cast there fail.
        when (kind) {
            0 -> {
                // Unwrap the exception delivered to the global error handler
                var e = t as Throwable
                if (e is UndeliverableException) {
                    e = e.cause!!
                }
                // The cause is unwrapped only when it exists, so e never becomes null here and the
                // original exception is kept.
                if (e is OnErrorNotImplementedException && e.cause != null) {
                    e = e.cause!!
                }

                if (e is IOException || e is SocketException) {
                    logInfo("RxErrorHandler", "Exception caught", e)
                    return
                }
                if (e is InterruptedException) {
                    logInfo("RxErrorHandler", "Exception caught", e)
                    return
                }
                // Null-pointer, illegal-argument, unsupported-operation and illegal-state errors
                // go to the thread's own uncaught handler instead of being logged. Whatever that
                // handler does with them applies here.
                if (e is NullPointerException || e is IllegalArgumentException) {
                    Thread.currentThread().uncaughtExceptionHandler!!
                        .uncaughtException(Thread.currentThread(), e!!)
                    return
                }
                if (e is UnsupportedOperationException) {
                    Thread.currentThread().uncaughtExceptionHandler!!
                        .uncaughtException(Thread.currentThread(), e!!)
                    return
                }
                if (e is IllegalStateException) {
                    Thread.currentThread().uncaughtExceptionHandler!!
                        .uncaughtException(Thread.currentThread(), e!!)
                    return
                }
                // This is reached only by types that none of the checks above matched.
                logWarning("RxErrorHandler", "Undeliverable exception received, not sure what to do", e)
            }
            else -> {
                // t must be a Notification here, or the cast throws.
                @Suppress("UNCHECKED_CAST")
                TaskAwaitHelper.waitForTaskLogInterval(t as io.reactivex.Notification<Long>)
            }
        }

    }
}
