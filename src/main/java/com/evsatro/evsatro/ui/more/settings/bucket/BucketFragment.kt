/*
 * Shows the folder-selection screen: a list of media buckets, each with a switch, plus one switch
 * for all buckets. When permission is granted, onStart reloads the local timeline and subscribes
 * to the bucket list. Each emission rebuilds the adapter rows, sorted by name, after first
 * flushing any pending toggles. onStop drops the subscription and commits pending toggles at once.
 * Views are found by id through a cache that is emptied in onDestroyView. showState switches
 * between the list, empty and loading layouts.
 */
package com.evsatro.evsatro.ui.more.settings.bucket

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.cloudikephotos.PhotoManager
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class BucketFragment : BaseFragment() {

    /**
     * Bucket-list subscription, disposed in onStop and before each new subscribe.
     */
    private var subscription: Disposable? = null

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    override val navStateFlag: Boolean? get() = false

    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_more_bucket
    override val onResumeAction: (() -> Unit)? get() = onPermDenied

    /**
     * Below API level R the toast uses storage-permission wording; from R on it uses media
     * wording. Its action asks for media permissions again. The screen is then set to the empty
     * state.
     */
    private val onPermDenied: () -> Unit = {
        Toasts.showError(
            requireActivity(),
            getString(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) R.string.l_notification_storagePermNotGranted else R.string.l_notification_mediaPermNotGranted),
            getString(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) R.string.l_notification_allowStoragePerm else R.string.l_notification_allowMediaPerm),
            cta = { requestMediaPermissions { } },
            duration = 5000L)
        showState(State.EMPTY)
    }

    /**
     * Last state passed to showState; it is read before being overwritten to decide whether the
     * spinner shows.
     */
    private var state: State = State.EMPTY

    val adapter = BucketAdapter()

    /**
     * Only views that were found are stored, so a missing id is looked up again on the next call.
     */
    private val viewCache = linkedMapOf<Int, View?>()

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so the cache must be dropped or later
        // lookups would return stale views.
        clearCache()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_settings_selectFolders)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { navigateBackSafely() }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Keeps the all-buckets switch in line with the adapter's all-enabled check after each
        // single-row tap.
        adapter.listener = object : BucketAdapter.BucketStateListener {
            override fun onAllBucketsChanged(value: Boolean) {
                (getCachedView(R.id.all_buckets_switch) as SwitchCompat).let {
                    it.isChecked = value
                }
            }
        }

        (getCachedView(R.id.recycler_view) as RecyclerView).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        (getCachedView(R.id.all_buckets_selector) as LinearLayoutCompat).setOnClickListener(::onAllBucketsSelectorClick)

        showState(State.EMPTY)
    }

    override fun onStart() {
        super.onStart()
        PhotoManager.timeline.reloadLocal()
        requestMediaPermissions {
            showState(State.LOADING)
            // Disposing first means a repeated onStart does not leave two subscriptions updating
            // the same rows.
            subscription?.dispose()
            subscription = PhotoManager.timeline
                .getBucketListObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        showState(State.EMPTY)
                        Dialogs.showOkDialog(
                            requireActivity(),
                            getString(R.string.l_notification_defaultError)
                        )
                        logError(TAG, "getBucketListObservable operation failed. ", it)
                    },
                    onNext = {
                        logDebug(TAG, "getBucketListObservable operation success. size = ${it.size}")
                        showState(if (it.isEmpty()) State.EMPTY else State.NOT_EMPTY)
                        adapter.items.apply {
                            for (item in this) {
                                // In-flight requests of the old rows are dropped before the rows
                                // are discarded.
                                item.disposable?.dispose()
                            }
                            // Pending toggles are sent before the rows are replaced so they
                            // are not lost.
                            adapter.commitPendingChanges()
                            adapter.itemsToUpdate.clear()
                            clear()
                            // Rows are sorted by bucket name, and each switch starts from the
                            // bucket's stored isEnabled.
                            for (item in it.sortedWith(compareBy { bucket -> bucket.name })) {
                                add(
                                    BucketAdapter.BucketSwitchItem(
                                        item,
                                        item.isEnabled
                                    )
                                )
                            }
                            // Syncs the all-buckets switch with the new rows; an empty list turns
                            // it on.
                            adapter.listener?.onAllBucketsChanged(!any { !it.enabled })
                        }
                        adapter.notifyDataSetChanged()
                    }
                )
        }
    }

    override fun onStop() {
        super.onStop()
        subscription?.dispose()
        // Toggles still waiting for the debounce are sent now instead of after the timer.
        adapter.commitPendingChanges()
    }

    override fun clearCache() {
        viewCache.clear()
    }

    /**
     * On a cache miss the view is searched in the current view hierarchy. The result is null when
     * there is no view or no match.
     */
    private fun getCachedView(id: Int): View? {
        var cachedView = viewCache[id]
        if (cachedView == null) {
            view?.findViewById<View?>(id)?.let {
                cachedView = it
                viewCache[id] = it
            }
        }
        return cachedView
    }

    private fun showState(state: State) {
        (getCachedView(R.id.layout_folders) as RelativeLayout?)?.let { it.setVisibleOrGone(state == State.NOT_EMPTY) }
        (getCachedView(R.id.layout_empty) as FrameLayout?)?.let { it.setVisibleOrGone(state == State.EMPTY) }
        (getCachedView(R.id.update_indicator) as ContentLoadingProgressBar?)?.let {
            // The spinner shows only while loading and only if the previous state was not
            // NOT_EMPTY. Going from NOT_EMPTY to LOADING hides the list, the empty layout and the
            // spinner.
            it.setVisibleOrGone(state == State.LOADING && this.state != State.NOT_EMPTY)
        }
        this.state = state
    }

    /**
     * The new value is the inverse of the all-buckets switch and is applied to every row. All rows
     * are queued for one debounced commit. With no rows, only the switch flips and the commit
     * finds nothing to send.
     */
    private fun onAllBucketsSelectorClick(view: View?) {
        val isChecked = !(getCachedView(R.id.all_buckets_switch) as SwitchCompat).isChecked
        for (item in adapter.items) {
            item.enabled = isChecked
            adapter.itemsToUpdate.add(item)
        }
        (getCachedView(R.id.all_buckets_switch) as SwitchCompat).isChecked = isChecked
        adapter.scheduleCommit()
        adapter.notifyDataSetChanged()
    }


}
