package app.random

import kotlin.random.Random

/**
 * Every value comes from delegate, so a subclass picks the generator just by supplying it.
 */
abstract class RandomBase : kotlin.random.Random() {

    abstract val delegate: java.util.Random

    // Top bitCount bits of the delegate's next int; the mask makes it 0 when bitCount is 0
    final override fun nextBits(bitCount: Int): Int =
        delegate.nextInt().ushr(32 - bitCount).and((-bitCount).shr(31))

    final override fun nextInt(): Int = delegate.nextInt()
    final override fun nextFloat(): Float = delegate.nextFloat()

}
