/*
 * Random whose delegate is fetched from implStorage on every call.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomBase() {

    private val implStorage = ImplStorage()

    override val delegate: Random
        get() = implStorage.get()

}
