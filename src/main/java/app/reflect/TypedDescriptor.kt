package app.reflect

/**
 * Joins Nameable and Labeled and adds no members of its own.
 */
interface TypedDescriptor<V> : Nameable, Labeled
