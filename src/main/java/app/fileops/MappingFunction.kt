package app.fileops

import io.reactivex.CompletableSource
import io.reactivex.functions.Function

class MappingFunction(
    private val kind: Int, private val function: (Any?) -> Any?
) : Function<Any?, Any?> {
    /**
     * Kind 0 casts the result to CompletableSource. Any other kind casts it to String.
     */
    override fun apply(oo: Any?): Any? = when (kind) {
        0 -> function(oo) as CompletableSource?
        else -> function(oo) as String?
    }
}
