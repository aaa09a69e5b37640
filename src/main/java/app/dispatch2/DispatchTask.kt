/*
 * Runnable that, when run, calls e on the continuation with block and Unit.
 */
package app.dispatch2

import kotlinx.coroutines.android.a_2
import kotlinx.coroutines.k_2
import kotlinx.coroutines.l_2

class DispatchTask(
        continuation: l_2,
        val block: a_2
) : Runnable {
    val dispatcher: k_2 = continuation

    override fun run() = dispatcher.e(block, Unit)
}
