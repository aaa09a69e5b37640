/*
 * Launches coroutines in this scope that run each block through the lifecycle's whenCreated,
 * whenStarted or whenResumed helper. Only launchWhenResumed hands back its Job; the other two
 * discard theirs.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

public abstract class LifecycleCoroutineScope public constructor() : CoroutineScope {

  public abstract val lifecycle: Lifecycle

  public fun launchWhenCreated(block: suspend CoroutineScope.() -> Unit) {
    launch { lifecycle.whenCreated(block) }
  }

  public fun launchWhenResumed(block: suspend CoroutineScope.() -> Unit): Job {
    return launch { lifecycle.whenResumed(block) }
  }

  public fun launchWhenStarted(block: suspend CoroutineScope.() -> Unit) {
    launch { lifecycle.whenStarted(block) }
  }
}
