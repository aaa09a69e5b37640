package app.callbacks2

class RunnableAdapter(val action: jf.a_2<Unit>) : xd.a_2 {
    /**
     * Each run call invokes action once, with nothing kept between calls.
     */
    override fun run() {
        action.invoke()
    }
}
