/*
 * Builds a bottom sheet of album actions from the album selection held in the shared PhotosRootVM.
 * The header shows either the selection count with a plural label or the title passed in the
 * navigation args. Rename, edit-link and delete rows are shown or hidden depending on whether
 * exactly one album is selected and on that album's flags. Outside the personal instance, the
 * sheet dismisses itself when the instance-type flow emits FamilyEventNone. SelectedAlbumsCallback
 * turns a positive dialog click into a RemoveFromAlbumAction on the current selection.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import albums.AlbumsActionSheetArgs
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.navArgs
import app.family.ui.FamilyEvent
import cleaner.OnClickDispatcher
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.Dialogs.DialogCallback
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import photos.action.PhotoAction
import ui.click.ActionClickListener
import ui.click.MenuClickListener

class AlbumsActionSheet : BaseBottomSheetDialogFragment() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Scoped to the current primary fragment, so the sheet reads the same selection as the photos
     * screen. It throws if that fragment is not a PhotosNavFragment or if the sheet is not
     * attached at first access.
     */
    val vm: PhotosRootVM by lazy {
        ViewModelProvider(
            getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment
        )[PhotosRootVM::class.java]
    }
    private val args: AlbumsActionSheetArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_photos_albums, container, false)
        // Set only when exactly one album is selected; with none or several selected it is null.
        val album: AlbumItem? = if (vm.selectedAlbumItems.size == 1) {
            vm.selectedAlbumItems.values.first()
        } else null

        // The count view appears only when no usable title was passed.
        view.findViewById<AppCompatTextView>(R.id.photos_selected_count).setVisibleOrGone(args.title.isNullOrBlank())
        if (view.findViewById<AppCompatTextView>(R.id.photos_selected_count).isVisible()) {
            view.findViewById<AppCompatTextView>(R.id.photos_selected_count).setText(vm.selectedAlbumItems.size.toString())
            // Keeps only the text after the first space of the plural string, since the count is
            // shown in its own view; with no space, the whole string is kept.
            view.findViewById<AppCompatTextView>(R.id.photos_selected_title).setText(
                resources.getQuantityString(
                    R.plurals.l_albums_selectedAlbumsFormat,
                    vm.selectedAlbumItems.size,
                    vm.selectedAlbumItems.size,
                ).substringAfter(" ")
            )
        } else {
            view.findViewById<AppCompatTextView>(R.id.photos_selected_title).setText(args.title)
        }

        // Rename needs one selected album that is not a season album.
        view.findViewById<LinearLayoutCompat>(R.id.action_rename).setVisibleOrGone(album != null && !PhotosHelper.isSeasonAlbum(album))
        view.findViewById<LinearLayoutCompat>(R.id.action_rename)
            .setOnClickListener(ActionClickListener(this, 2, album))
        view.findViewById<LinearLayoutCompat>(R.id.action_edit_link)
            .setVisibleOrGone(album != null && album.isShared)
        view.findViewById<LinearLayoutCompat>(R.id.action_edit_link)
            .setOnClickListener(MenuClickListener(this, 3, album))
        // With several albums selected, delete always shows; with one, only if the album is the
        // user's own.
        view.findViewById<LinearLayoutCompat>(R.id.action_delete)
            .setVisibleOrGone(album == null || album.isMyOwn)
        view.findViewById<LinearLayoutCompat>(R.id.action_delete)
            .setOnClickListener(OnClickDispatcher(this, 3, album))

        // The block runs only while the view is started; collectLatest drops unfinished handling
        // when a newer event arrives.
        if (!vm.isPersonalInstance()) {
            val lifecycleOwner = viewLifecycleOwner
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.whenStarted {
                    PhotosHelper.instanceTypeFlow.collectLatest {
                        if (it is FamilyEvent.FamilyEventNone) {
                            dismiss()
                        }
                    }
                }
            }
        }
        return view
    }

    /**
     * Holds the sheet so the click reads the selection at click time rather than at creation.
     */
    class SelectedAlbumsCallback(private val actionSheet: AlbumsActionSheet) : DialogCallback {
        override fun onPositiveClick() {
            // Copies the selected keys into a list so the action gets a fixed set even if the
            // selection later changes.
            val selectedAlbums = actionSheet.vm.selectedAlbumItems.keys.toList()
            PhotosBlockingOperationHandler.handle(
                PhotoAction.RemoveFromAlbumAction(actionSheet.vm.albums, selectedAlbums)
            )
        }

        override fun onDismissed() {
            // do nothing
        }
    }

}
