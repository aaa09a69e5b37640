/*
 * Binds a dispatch queue to a lifecycle: if the lifecycle is already destroyed, construction
 * cancels the job and disposes at once; otherwise it registers the observer.
 */
package androidx.lifecycle

import kotlinx.coroutines.Job

internal class LifecycleController(
  private val lifecycle: Lifecycle,
  val minState: Lifecycle.State,
  val dispatchQueue: DispatchQueue,
  parentJob: Job,
) {

  /**
   * The observer is initialized before the init block runs, because that block either registers it
   * or removes it through dispose.
   */
  val observer = CoroutineStateObserver(this, parentJob)

  init {
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
      parentJob.cancel()
      dispose()
    } else {
      lifecycle.addObserver(observer)
    }
  }

  fun dispose() {
    lifecycle.removeObserver(observer)
    dispatchQueue.finish()
  }
}
