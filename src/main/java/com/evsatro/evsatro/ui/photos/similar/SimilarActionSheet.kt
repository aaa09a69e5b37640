package com.evsatro.evsatro.ui.photos.similar

import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment

/**
 * Action sheet of the similar-photos screen. Its share action opens link creation for the
 * selected photos; its other action opens the timeline sheet with the similar-photo actions.
 */
class SimilarActionSheet : BaseBottomSheetDialogFragment() {

    /**
     * Shares the PhotosRootVM scoped to the current PhotosNavFragment, and with it the photo
     * selection. Lazy, so the lookup waits until the sheet is attached.
     */
    val viewModel: PhotosRootVM by lazy {
        ViewModelProvider(getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment)[PhotosRootVM::class.java]
    }
}
