/*
 * Creates an asynchronous Handler for a looper and, on first use of the object, wraps one for the
 * main looper in a_2.
 */
package app.dispatch2

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.a_2

object MainThreadHandler {
    /**
     * runCatching means any failure during creation, such as a reflection error, leaves this null
     * rather than failing the object's initialization.
     */
    private val mainDispatcher: AndroidMainDispatcher? = runCatching { a_2(createHandler(Looper.getMainLooper())) }.getOrNull()


    @Volatile private var choreographer: Choreographer? = null

    // Uses Handler.createAsync on API 28+, else the three-argument constructor via reflection.
    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        return if (Build.VERSION.SDK_INT >= 28) {
            // The receiver is null because createAsync is static.
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        } else {
            try {
                val ctor: Constructor<Handler> = Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType)
                // The true argument marks the handler asynchronous, and the null callback means
                // messages go to the handler's own handleMessage.
                ctor.newInstance(looper, null, true)
            } catch (_: NoSuchMethodException) {
                // Constructor absent. Fall back to non-async constructor.
                Handler(looper)
            }
        }
    }
}
