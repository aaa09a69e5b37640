/*
 * Exposes a no-argument Kotlin function as an RxJava Action.
 */
package app.callbacks2

class RunnableAdapter(val action: kotlin.jvm.functions.Function0<Unit>) : io.reactivex.functions.Action {
    override fun run() {
        action.invoke()
    }
}
