/*
 * Wraps one untyped lambda as both an RxJava Predicate and Function, casting its result to Boolean
 * or CompletableSource; any other result type fails the cast.
 */
package app.fileops

import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

class ItemPredicateFunction(private val function: (Any?) -> Any?) : Function<Any?, Any?>, Predicate<Any?> {
    override fun test(oo: Any?): Boolean = function(oo) as Boolean
    override fun apply(oo: Any?): Any? = function(oo) as CompletableSource?
}
