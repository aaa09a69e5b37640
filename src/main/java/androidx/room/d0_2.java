/*
 * Builds an RxJava pipeline. The source, a b0_2 built from the database and the given table names,
 * is subscribed, observed and unsubscribed on a scheduler backed by the database's query executor.
 * Each of its emissions is then flat-mapped through c0_2, which holds a Maybe wrapping the given
 * callable.
 */
package androidx.room;

import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.internal.operators.observable.ObservableFlatMapMaybe;
import io.reactivex.internal.operators.observable.ObservableObserveOn;
import io.reactivex.internal.operators.observable.ObservableSubscribeOn;
import io.reactivex.internal.operators.observable.ObservableUnsubscribeOn;
import io.reactivex.internal.schedulers.ExecutorScheduler;

import reactive.Scheduler;
import rxmaybe.CallableMaybe;
import schedulers.SchedulerRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class d0_2 {

    public static final Object a = new Object();

    /**
     * One ExecutorScheduler serves all three stages, so subscribing to the source, delivering its
     * items and disposing it all happen on the query executor.
     */
    public static ObservableFlatMapMaybe a(final RoomDatabase database, final String[] tableNames, final Callable callable) {
        final Executor queryExecutor = database.getQueryExecutor();
        final Scheduler defaultScheduler = SchedulerRegistry.DEFAULT;
        final ExecutorScheduler scheduler = new ExecutorScheduler(queryExecutor);
        final CallableMaybe maybe = new CallableMaybe<>(callable);
        final b0_2 onSubscribe = new b0_2(database, tableNames);
        final ObservableSubscribeOn subscribed = new ObservableCreate<>(onSubscribe).p(scheduler);
        final ObservableObserveOn observed = new ObservableUnsubscribeOn<>(subscribed, scheduler).j(scheduler);
        final c0_2 mapper = new c0_2(maybe);
        return new ObservableFlatMapMaybe<>(observed, mapper);
    }
}
