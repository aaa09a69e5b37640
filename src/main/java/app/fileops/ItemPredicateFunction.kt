package app.fileops

import sd.e_2
import xd.f_2
import xd.g_2

class ItemPredicateFunction(private val function: (Any?) -> Any?) : f_2, g_2 {
    /**
     * A null or non-Boolean result makes this cast throw.
     */
    override fun test(oo: Any?): Boolean = function(oo) as Boolean
    override fun apply(oo: Any?): Any? = function(oo) as e_2?
}
