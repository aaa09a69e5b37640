/*
 * Exposes a Kotlin two-argument function as an RxJava BiFunction producing UnitValue, passing both
 * arguments through unchanged.
 */
package app.timeline

import app.version.UnitValue

class BiFunctionAdapter<T, U>(val function: kotlin.jvm.functions.Function2<T?, U?, UnitValue>) : io.reactivex.functions.BiFunction<T, U?, UnitValue> {
    override fun apply(t: T, u: U?): UnitValue {
        return function.invoke(t, u)
    }
}
