/*
 * Propagates the host's lifecycle into navigation. On every lifecycle event it records the event's
 * target state on the NavController. Once a graph is set, it also records that state on each
 * back-stack entry and has the entry recompute its own state.
 */
package app.navigation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController

class NavControllerLifecycleObserver(
    @JvmField val navController: NavController
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        navController.hostLifecycleState = event.targetState

        if (navController._graph != null) {
            for (entry in navController.backQueue) {
                entry.hostLifecycleState = event.targetState
                entry.updateState()
            }
        }
    }
}
