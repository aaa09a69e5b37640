/*
 * Infix `then` builders that grow a tuple one value at a time: `a then b` makes an NTuple2, and
 * each further `then` copies the existing fields into the next wider tuple, up to six values.
 */
package com.evsatro.cloudikefiles.util

infix fun <T1, T2> T1.then(t2: T2) = NTuple2(this, t2)

infix fun <T1, T2, T3> NTuple2<T1, T2>.then(t3: T3): NTuple3<T1, T2, T3> =
    NTuple3(t1, t2, t3)

infix fun <T1, T2, T3, T4> NTuple3<T1, T2, T3>.then(t4: T4): NTuple4<T1, T2, T3, T4> =
    NTuple4(t1, t2, t3, t4)

infix fun <T1, T2, T3, T4, T5> NTuple4<T1, T2, T3, T4>.then(t5: T5): NTuple5<T1, T2, T3, T4, T5> =
    NTuple5(t1, t2, t3, t4, t5)

infix fun <T1, T2, T3, T4, T5, T6> NTuple5<T1, T2, T3, T4, T5>.then(t6: T6): NTuple6<T1, T2, T3, T4, T5, T6> =
    NTuple6(t1, t2, t3, t4, t5, t6)
