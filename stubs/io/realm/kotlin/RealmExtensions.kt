// Stand-in for Realm (io.realm.kotlin): the Kotlin extension the files library calls, over the
// in-memory Realm replacement in stubs/io/realm.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)
