/*
 * Immutable data-class pair, with equality and copy generated from t1 and t2.
 */
package com.evsatro.cloudikefiles.util

data class NTuple2<T1, T2>(
    val t1: T1,
    val t2: T2
)
