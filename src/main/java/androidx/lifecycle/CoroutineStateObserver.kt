package androidx.lifecycle

import kotlinx.coroutines.Job

/**
 * Cancels the job once the lifecycle is destroyed. Otherwise it pauses or resumes the dispatch
 * queue as the lifecycle falls below or reaches the controller's minimum state.
 */
internal class CoroutineStateObserver(
  private val controller: LifecycleController,
  private val parentJob: Job
) : LifecycleEventObserver {
  public override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // DESTROYED is checked first because it is the lowest state; otherwise the below-minimum
    // branch would pause the queue instead of ending it.
    if (source.lifecycle.currentState === Lifecycle.State.DESTROYED) {
      parentJob.cancel(null)
      controller.dispose()
    } else if (source.lifecycle.currentState.compareTo(controller.minState) < 0) {
      controller.dispatchQueue.paused = true
    } else {
      controller.dispatchQueue.resume()
    }
  }
}
