package app.reflect

import app.version.Modifiable

/**
 * Describes a function with flags for external, infix, inline, operator and suspend modifiers.
 */
interface FunctionDescriptor<R> : Invocable<R>, Modifiable<R> {
    fun isExternal(): Boolean
    fun isInfix(): Boolean
    fun isInline(): Boolean
    fun isOperator(): Boolean
    override fun isSuspend(): Boolean
}
