/*
 * Shows the first selected photo followed by the photos that the timeline's getPhotoDuplicates
 * returns for its backend id, in a two-column grid. The view model comes from the current
 * PhotosNavFragment, so the selection made on the photo screens can be read here. onViewCreated
 * starts the request, and onDestroyView disposes of it, so a result that arrives after the view is
 * gone is dropped.
 */
package com.evsatro.evsatro.ui.photos.similar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import ui.photos.similar.SimilarPhotosAdapter

/**
 * The similar-photos screen (fragment_photos_search_similar): the selected photo first, then the photos that the backend
 * finds similar to it (its duplicates), two to a row.
 */
class SimilarPhotosFragment : Fragment() {

    /** Shares the selection of the photo screens, as the photo sheets do. */
    val viewModel: PhotosRootVM by lazy {
        ViewModelProvider(getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment)[PhotosRootVM::class.java]
    }

    val adapter = SimilarPhotosAdapter()
    private var duplicates: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            id = R.id.recycler_view
            layoutManager = GridLayoutManager(requireContext(), 2)
            adapter = this@SimilarPhotosFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Precondition: at least one photo is selected and it has a backend id, or else first() or
        // the !! throws. With several photos selected, only the first in the map's iteration order
        // is used.
        val photo = viewModel.selectedPhotoItems.values.first()
        duplicates = viewModel.timeline.getPhotoDuplicates(photo.backendId!!)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { App.onOperationFailed(it, "getPhotoDuplicates") },
                onSuccess = {
                    adapter.items = listOf(photo) + it
                    adapter.notifyDataSetChanged()
                }
            )
    }

    override fun onDestroyView() {
        // Null if onViewCreated never ran.
        duplicates?.dispose()
        super.onDestroyView()
    }
}
