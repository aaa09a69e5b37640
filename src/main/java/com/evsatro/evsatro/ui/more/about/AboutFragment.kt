/*
 * Shows the About screen: the app version, a store link, and links to privacy, terms and FAQ pages
 * that appear only once their URLs are known, plus a cache size readout with a clear-cache action.
 * URL refresh starts in onCreate, and the link rows follow the URL state flows for the lifetime of
 * the view. The cache size is recounted on every resume and after a confirmed clear, and an atomic
 * flag keeps one count running at a time. Clearing runs on the IO dispatcher from the fragment's
 * lifecycle scope.
 */
package com.evsatro.evsatro.ui.more.about

import com.evsatro.evsatro.analytics.AnalyticsTracker
import app.ui.listeners.AboutClickListener
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import by.kirich1409.viewbindingdelegate.viewBinding
import com.bumptech.glide.Glide
import com.evsatro.evsatro.tool.UrlManager
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getDirSize
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.utils.RequestState
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.FileManager
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.BuildConfig
import com.telkomsigma.mobilecloudbisnis.R
import databinding.FragmentMoreAboutBinding
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.tools.ToolInstance

class AboutFragment : BaseFragment() {

    override val toolbarLayoutRes get() = R.layout.toolbar_title_back
    override val stubLayoutRes get() = R.layout.fragment_more_about
    override val navStateFlag get() = false

    /**
     * Set while fillCacheSize is counting, so that overlapping calls from onResume and the
     * clear-cache callback do not both update the text.
     */
    private val cacheSizeLoading = AtomicBoolean(false)

    val binding by viewBinding(FragmentMoreAboutBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Started before the view exists, so the URL flows collected in onViewReady can pick up
        // refreshed values while the screen is shown.
        UrlManager.refreshUrlsIfNeeded()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.a_about_section)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {

        // Reads versionName from the installed package info, not from build constants.
        binding.appVersion.text = requireContext().packageManager
            .getPackageInfo(requireContext().packageName, 0).versionName

        binding.rateApp.setOnClickListener {
            // Builds the store page URL from the runtime package name, so each build variant links
            // to its own listing.
            startActivity(Intent(Intent.ACTION_VIEW, ("https://play.google.com/store/apps/details?id=" + requireContext().packageName).toUri()))
        }
        // Each link row and its divider are shown only while its URL is known
        UrlManager.privacyUrlStateFlow.collectLatestWhenStarted(viewLifecycleOwner) { url ->
            val visible = !url.isNullOrBlank()
            binding.privacyPolicy.setVisibleOrGone(visible)
            binding.privacyPolicyDivider.root.setVisibleOrGone(visible)
            // The click listener is attached only when the URL is non-blank; if the URL becomes
            // blank later, the row is hidden but keeps its old listener.
            if (visible) {
                binding.privacyPolicy.setOnClickListener {
                    findNavController().navigate(R.id.fragment_privacy)
                    AnalyticsTracker.logEvent(null, "about_privacy_click")
                }
            }
        }
        UrlManager.termsUrlStateFlow.collectLatestWhenStarted(viewLifecycleOwner) { url ->
            val visible = !url.isNullOrBlank()
            binding.termsCond.setVisibleOrGone(visible)
            binding.termsCondDivider.root.setVisibleOrGone(visible)
            if (visible) {
                binding.termsCond.setOnClickListener {
                    findNavController().navigate(R.id.fragment_terms)
                    AnalyticsTracker.logEvent(null, "about_terms_click")
                }
            }
        }
        UrlManager.faqUrlStateFlow.collectLatestWhenStarted(viewLifecycleOwner) { url ->
            val visible = !url.isNullOrBlank()
            binding.faq.setVisibleOrGone(visible)
            binding.faqDivider.root.setVisibleOrGone(visible)
            if (visible) {
                binding.faq.setOnClickListener {
                    findNavController().navigate(R.id.fragment_faq)
                }
            }
        }
        binding.sendFeedback.setOnClickListener(AboutClickListener(this, 0))
        binding.clearCache.setOnClickListener {
            // Nothing is cleared when the dialog is built; ClearCacheCallback does the work only
            // when the positive button is pressed.
            CallAlertDialog.Builder().apply {
                titleTextLiveData.value = getText(R.string.a_about_clear_cache_title)
                messageTextLiveData.value = getText(R.string.a_about_clear_cache_message)
                positiveTextLiveData.value = getText(R.string.a_about_clear_cache_confirm)
                callback(ClearCacheCallback())
                show(this@AboutFragment)
            }
        }

        // The restore-products row and its divider are hidden unconditionally.
        binding.restoreProducts.setVisibleOrGone(false)
        binding.restoreProductsDivider.root.setVisibleOrGone(false)
        if (binding.restoreProducts.isVisible()) {
            ToolInstance.instance.state.asLiveData().observe(viewLifecycleOwner) {
                binding.restoreProducts.isEnabled = it == RequestState.INACTIVE
            }
            binding.restoreProducts.setOnClickListener { }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recounts on every resume, so the size is current after the user returns from elsewhere.
        lifecycleScope.launch {
            fillCacheSize()
        }
    }
    @SuppressLint("SetTextI18n")
    suspend fun fillCacheSize() {
        // If the flag is false, it becomes true and the count proceeds; if another count holds it
        // (true), this call returns at once and leaves the shown text unchanged.
        if (!cacheSizeLoading.compareAndSet(false, true)) return
        // The total is the app cache directory plus FileManager's own cache, summed before
        // formatting; for example, 3 MB plus 2 MB is shown as one 5 MB value.
        var cacheSize = getDirSize(appContext.cacheDir)
        cacheSize += FileManager.cache.getCacheSize()
        binding.cacheSize.text = formatFileSize(cacheSize)
        // Released only after the text is set, so a caller arriving mid-count skips instead of
        // showing a partial sum.
        cacheSizeLoading.set(false)
    }

    /**
     * Runs when clearing the cache is confirmed: clears the caches off the main thread, then
     * recounts the shown size.
     */
    inner class ClearCacheCallback : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            AnalyticsTracker.logEvent(null, "about_clearcache_click")
            // Uses the fragment's lifecycle scope, so the work is cancelled when the fragment is
            // destroyed.
            this@AboutFragment.lifecycleScope.launch {
                try {
                    // Glide's disk cache clear must not run on the main thread, so all three
                    // deletions run on the IO dispatcher.
                    withContext(Dispatchers.IO) {
                        Glide.get(appContext).clearDiskCache()
                        FileManager.cache.clearCache()
                        // The whole cache directory is deleted last, after the two library caches
                        // have released their own files.
                        appContext.cacheDir?.deleteRecursively()
                    }
                    // The recount is skipped if the scope was cancelled during the IO work, since
                    // the binding may no longer be usable.
                    if (isActive) fillCacheSize()
                } catch (e: Throwable) {
                    // A failure in any deletion step lands here, and the size is then not
                    // recounted.
                    logError(TAG, "clear cache error:", e)
                }
            }
        }
        override fun onDismissed() {}
    }
}
