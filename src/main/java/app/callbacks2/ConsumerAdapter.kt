package app.callbacks2

class ConsumerAdapter<T>(val function: jf.l_2<T, Unit>) : xd.e_2<T> {
    /**
     * Forwards every accepted value straight to function and discards the Unit result.
     */
    override fun accept(value: T) {
        function.invoke(value)
    }
}
