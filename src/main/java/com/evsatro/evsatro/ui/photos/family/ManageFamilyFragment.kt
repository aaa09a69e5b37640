/*
 * Lists family members in a RecyclerView fed by LiveData from ManageFamilyVM, and every update
 * replaces the adapter's whole list. Tapping a member opens a confirmation whose title and message
 * depend on whether that member is the current user, and FamilyMemberDeleteListener handles the
 * answer. The adapter's onInvite callback opens the delete-family confirmation, which
 * FamilyDeleteListener handles. The toolbar back button navigates up.
 */
package com.evsatro.evsatro.ui.photos.family

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.family.ui.FamilyMembersAdapter
import app.callbacks.ClickHandler

class ManageFamilyFragment : PhotosOpBaseFragment() {

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title_back
    override val stubLayoutRes: Int
        get() = R.layout.fragment_manage_family

    /**
     * Created with the fragment rather than the view, so it outlives view recreation and is
     * attached to the RecyclerView again in each onViewReady.
     */
    private val membersAdapter = FamilyMembersAdapter()

    /**
     * Scoped to this fragment by viewModels(), so the members LiveData survives configuration
     * changes.
     */
    val manageFamilyVM: ManageFamilyVM by viewModels()

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)
            .setOnClickListener {
                findNavController().navigateUp()
            }
        toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)
            .setText(R.string.l_family_settings_title)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
            // Observing with viewLifecycleOwner removes the observer when the view is destroyed;
            // notifyDataSetChanged redraws every row because the list is swapped without diffing.
            manageFamilyVM.familyMembers.observe(viewLifecycleOwner) {
                membersAdapter.members = it
                membersAdapter.notifyDataSetChanged()
            }
            // The listener is given the tapped member, so the confirmed action applies to that
            // member only.
            membersAdapter.onMemberClick = { member ->
                // The current user leaves the family; anyone else is removed from it
                val title = getString(
                    if (member.userId == Prefs.getUserId())
                        R.string.l_family_leaveFamilyConfirmation
                    else R.string.l_family_removeUserConfirmation
                )
                val message = getString(
                    if (member.userId == Prefs.getUserId())
                        R.string.l_family_leaveFamilyCloudQuestion
                    else R.string.l_family_removeMemberQuestion
                )

                Dialogs.showMessageDialog(
                    requireContext(),
                    message,
                    title,
                    onDialogCallback = FamilyMemberDeleteListener(member)
                )
            }
            // The dialog uses the delete-family title and message, and its answer goes to
            // FamilyDeleteListener.
            membersAdapter.onInvite = {
                Dialogs.showMessageDialog(
                    requireContext(),
                    getString(R.string.l_family_deleteFamilyMessage),
                    getString(R.string.l_family_deleteFamilyTitle),
                    onDialogCallback = FamilyDeleteListener()
                )
            }
            // The layout manager is set together with the adapter so the list lays out vertically
            // as soon as it is bound.
            view.findViewById<RecyclerView>(R.id.members_rv).run {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = membersAdapter
            }
            // Send invite shares the family's invite link.
            view.findViewById<LinearLayoutCompat>(R.id.send_invite).setOnClickListener(ClickHandler(this, 22))
        }
}
