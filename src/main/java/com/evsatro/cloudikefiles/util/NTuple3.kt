/*
 * Immutable data-class triple, with equality and copy generated from t1 to t3.
 */
package com.evsatro.cloudikefiles.util

data class NTuple3<T1, T2, T3>(
    val t1: T1,
    val t2: T2,
    val t3: T3
)
