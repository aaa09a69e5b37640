/*
 * Turns a RealmResults query into an RxJava Observable that emits the current results, then emits
 * again on each Realm change until disposed, when its change listener is removed.
 */
package com.evsatro.cloudikefiles.util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;
import io.reactivex.internal.operators.observable.ObservableCreate;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.RealmModel;

public class RealmResultsObservable<T extends RealmModel> implements ObservableOnSubscribe<RealmResults<T>> {
  private final RealmResults<T> realmResults;
  private RealmChangeListener<RealmResults<T>> changeListener;

  private RealmResultsObservable(RealmResults<T> results) {
    realmResults = results;
  }

  public static <T extends RealmModel> Observable<RealmResults<T>> from(RealmResults<T> results) {
    return new ObservableCreate<>(new RealmResultsObservable<T>(results));
  }

  @Override
  public void subscribe(final ObservableEmitter<RealmResults<T>> emitter) throws Exception {
    // Emitting before adding the listener gives a subscriber the current state at once instead of
    // waiting for the next change.
    emitter.onNext(realmResults);
    // Each subscribe call makes its own listener; changeListener keeps only the most recent one.
    final RealmChangeListener<RealmResults<T>> listener = new RealmChangeListener<RealmResults<T>>() {
      @Override
      public void onChange(RealmResults<T> result) {
        emitter.onNext(result);
      }
    };
    changeListener = listener;
    realmResults.addChangeListener(listener);
    // Without this, the listener would stay attached and keep calling onNext after disposal.
    emitter.setCancellable(new Cancellable() {
      @Override
      public void cancel() throws Exception {
        realmResults.removeChangeListener(listener);
      }
    });
  }
}
