package app.timeline

import app.version.UnitValue

class BiFunctionAdapter<T, U>(val function: jf.p_2<T?, U?, UnitValue>) : xd.b_2<T, U?, UnitValue> {
    /**
     * Passes both arguments through unchanged, and u may be null.
     */
    override fun apply(t: T, u: U?): UnitValue {
        return function.invoke(t, u)
    }
}
