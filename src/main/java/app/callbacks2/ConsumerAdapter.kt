/*
 * Wraps a Kotlin one-argument function as an RxJava Consumer, forwarding values.
 */
package app.callbacks2

class ConsumerAdapter<T>(val function: kotlin.jvm.functions.Function1<T, Unit>) : io.reactivex.functions.Consumer<T> {
    override fun accept(value: T) {
        function.invoke(value)
    }
}
