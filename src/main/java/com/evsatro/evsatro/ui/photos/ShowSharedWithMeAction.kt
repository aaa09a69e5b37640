package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.g0_2
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ShowSharedWithMeAction(
    private val viewModel: PhotosRootVM,
    private val lifecycleOwner: LifecycleOwner
) : Function0<Unit> {

    override fun invoke() {
        // Cancel the previous job first so only one collector writes pendingAlbumFlow at a time.
        viewModel.contentJob?.cancel()
        // The flow is read once here, so later values of sharedWithMePagingFlow do not reach this
        // job.
        val sharedWithMe = viewModel.sharedWithMePagingFlow.value
        viewModel.contentJob = lifecycleOwner.lifecycleScope.launch {
            g0_2.b(lifecycleOwner) {
                sharedWithMe.collectLatest { viewModel.pendingAlbumFlow.value = it }
            }
        }
    }
}
