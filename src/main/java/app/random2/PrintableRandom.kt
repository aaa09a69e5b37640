/*
 * Draws random printable ASCII codes; the RandomBase delegate is the calling thread's
 * ThreadLocalRandom.
 */
package app.random2

import app.random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random generator for printable characters
 */
class PrintableRandom : RandomBase() {
    /**
     * The upper bound is exclusive, so results run from 32 to 126.
     */
    fun nextChar(): Int =
        ThreadLocalRandom.current().nextInt('\u0020'.toInt(), '\u007f'.toInt())

    override val delegate: Random
        get() = ThreadLocalRandom.current()
}
