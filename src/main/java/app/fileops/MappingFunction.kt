package app.fileops

import sd.e_2
import xd.f_2

class MappingFunction(
    private val kind: Int, private val function: (Any?) -> Any?
) : f_2 {
    /**
     * Kind 0 casts the result to e_2. Any other kind casts it to String.
     */
    override fun apply(oo: Any?): Any? = when (kind) {
        0 -> function(oo) as e_2?
        else -> function(oo) as String?
    }
}
