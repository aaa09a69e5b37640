/*
 * Turns changes to a Realm query into an RxJava stream of Unit signals. On subscribe it opens a
 * realm from FileManager, runs queryFun and attaches a ChangeListener that emits once per change
 * notification. The realm, results and listener are kept in fields so the cancellable can detach
 * the listener and close the realm when the subscriber goes away.
 */
package com.evsatro.cloudikefiles.util

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

class ChangeObservableWrapper<T : Any>(
        val queryFun: (Realm) -> RealmResults<T>,
        val emitImmediately: Boolean = false
) : ObservableOnSubscribe<Unit> {

    private lateinit var realm: Realm
    private lateinit var results: RealmResults<T>
    private lateinit var listener: ChangeListener<T>

    /**
     * The results and listener are bound to the realm opened here, so they stay valid only until
     * the cancellable closes it.
     */
    override fun subscribe(emitter: ObservableEmitter<Unit>) {
        realm = FileManager.manager.realmInstance
        results = queryFun(realm)
        listener = ChangeListener(emitter)
        results.addChangeListener(listener)
        // With emitImmediately, the subscriber gets one Unit right after subscribing, before any
        // change arrives.
        if (emitImmediately) {
            emitter.onNext(Unit)
        }
        // Detach the listener and release the realm once the subscriber is gone
        emitter.setCancellable {
            results.removeChangeListener(listener)
            realm.close()
        }
    }

    class ChangeListener<T: Any>(private val emitter: ObservableEmitter<Unit>) : RealmChangeListener<RealmResults<T>> {
        override fun onChange(modelList: RealmResults<T>) {
            // A change that arrives after disposal is only logged and never emitted.
            if (emitter.isDisposed) {
                Logger.main().w(TAG, "Emitter is disposed")
            } else {
                emitter.onNext(Unit)
            }
        }
    }

    companion object {
        const val TAG = "FsChangeObservable"
    }
}
