/*
 * A no-argument action that points the albums tab at the shared-with-me flow, copying its values
 * into albumsTabFlow while the lifecycle is at least STARTED.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ShowSharedWithMeAction(
    private val viewModel: PhotosRootVM,
    private val lifecycleOwner: LifecycleOwner
) : Function0<Unit> {

    override fun invoke() {
        // Cancel the previous job first so only one collector writes albumsTabFlow at a time.
        viewModel.contentJob?.cancel()
        val sharedWithMe = viewModel._sharedWithMeFlow
        // Stored in the view model so a later invoke can cancel this collector.
        viewModel.contentJob = lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.whenStarted {
                sharedWithMe.collectLatest { viewModel.albumsTabFlow.value = it }
            }
        }
    }
}
