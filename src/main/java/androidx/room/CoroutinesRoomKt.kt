/*
 * Builds a cold flow that reruns the callable whenever any of the given tables is invalidated and
 * emits each result. Collection always begins with one run. Each collector registers its own
 * observer, and that observer is removed when collection ends.
 */
package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

public fun createFlow(
  db: RoomDatabase,
  inTransaction: Boolean,
  tableNames: Array<String>,
  callable: Callable<Any>
): Flow<Any> {
  return flow {
    coroutineScope {
          // The channel is conflated, so several invalidations that arrive during one query
          // collapse into a single rerun instead of queuing.
          val channel = Channel<Unit>(Channel.CONFLATED)
          val observer =
              object : InvalidationTracker.Observer(tableNames) {
                override fun onInvalidated(tables: Set<String>) {
                  channel.trySend(Unit).isSuccess
                }
              }
          db.getInvalidationTracker().addObserver(
              observer
          )
          try {
            // Emit a value to start with.
            channel.trySend(Unit)
            // Transactional callables run on the transaction executor and all others on the query
            // executor. emit then resumes in the collector's context.
            val queryDispatcher =
                (if (inTransaction) db.getTransactionExecutor() else db.getQueryExecutor()).asCoroutineDispatcher()
            for (sent in channel) {
              val result = withContext(queryDispatcher) { callable.call() }
              emit(result)
            }
          }
          finally {
            db.getInvalidationTracker().removeObserver(
                observer
            )
          }
        }
  }
}
