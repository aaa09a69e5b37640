package com.evsatro.evsatro.ui.photos.family

import android.os.Bundle
import android.view.View
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import app.family.ui.FamilyEvent
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.telkomsigma.mobilecloudbisnis.R
import photos.action.PhotoAction

/**
 * fragment_photos_family_entrance: with no family it offers to create one (DismissAction, the
 * operations' "Create Family"); with a family it goes on to the family's photos. Not a family
 * screen (PhotosOpBaseFragment), which would leave for More while there is no family.
 */
class FamilyEntranceFragment : OperationsBaseFragment<PhotoAction>(), Dialogs.DialogCallback {

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        PhotosBlockingOperationHandler.state.observe(viewLifecycleOwner) { handleEvent(it) }
        PhotosHelper.instanceTypeFlow.asLiveData().observe(viewLifecycleOwner) {
            if (it is FamilyEvent.FamilyCreated) findNavController().navigate(R.id.fragment_photos_home, null,
                navOptions { popUpTo(R.id.fragment_photos_family_entrance) { inclusive = true } })
        }
        if (PhotosHelper.instanceTypeFlow.value is FamilyEvent.FamilyEventNone) Dialogs.showMessageDialog(
            requireContext(), getString(R.string.a_family_createCollection_message),
            getString(R.string.a_family_createCollection_title), R.string.a_common_create, R.string.a_common_cancel, this
        )
    }

    override fun onPositiveClick() {
        PhotosBlockingOperationHandler.handle(PhotoAction.DismissAction)
    }

    /** Cancelled: back to where the user came from. */
    override fun onDismissed() = navigateBackSafely()
}
