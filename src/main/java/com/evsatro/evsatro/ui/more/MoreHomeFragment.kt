/*
 * Builds the "more" home screen: the account name and storage usage, menu rows that navigate
 * elsewhere, optional import, security, extra-page and subscriptions entries, and a family photos
 * banner. onViewReady wires the views once from Prefs flags, while setStorageInfo computes the
 * storage text off the main thread and runs again on each resume after a profile refresh. Two
 * PhotosHelper flows feed the familyState and timelineSummary fields, and each value collected
 * from either one rerenders the banner through updateFamilyBanner, which reads both fields.
 * onStart subscribes to the offline storage observable and onStop disposes it, so storageFileCount
 * is only updated between those two calls.
 */
package com.evsatro.evsatro.ui.more

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.evsatro.tool.unitChars
import com.evsatro.evsatro.tool.isSubscriptionsPending
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.get16dpInPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.telkomsigma.mobilecloudbisnis.R
import app.family.ui.FamilyEvent
import app.connection.ConnectionManager
import app.ui.shared.PinActivityContract
import ui.click.MenuClickListener
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.collectLatest

class MoreHomeFragment : MoreOpBaseFragment() {

    /**
     * Computed once, when the class is first used, so the banner size does not follow later
     * changes of screenWidth; the width is the screen width less 32dp.
     */
    companion object {
        private val familyBannerWidth = screenWidth - dpToPx(32)
        private val familyBannerHeight = dpToPx(140)
    }

    override val stubLayoutRes: Int = R.layout.fragment_more_home
    override val showsToolbar = true
    override val toolbarLayoutRes = R.layout.toolbar_title_logout

    /**
     * Kept so that onStop can dispose the subscription; each onStart replaces it with a new one.
     */
    private var storageObserver: Disposable? = null
    /**
     * Size of the last list the offline storage observable emitted; it keeps its old value while
     * the fragment is stopped.
     */
    internal var storageFileCount: Int = 0

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        val ivLogout = toolbar.findViewById<View>(R.id.toolbar_logout)
        ivLogout?.setOnClickListener { onLogoutClick() }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Every lookup goes through getView() with safe calls, so a view id missing from the
        // layout is skipped without error.
        getView()?.findViewById<AppCompatTextView>(R.id.account_name)?.let {
            it.text = Prefs.name
        }
        // The storage text is first drawn here from the sizes already stored in Prefs; onResume
        // draws it again after refreshing the profile.
        lifecycleScope.launch {
            setStorageInfo()
        }
        getView()?.findViewById<ConstraintLayout>(R.id.account_info)
            ?.setOnClickListener { onProfileClick() }
        if (isSubscriptionsPending) {
            getView()?.findViewById<View>(R.id.more_subscriptions_divider)
                ?.setVisibleOrGone(true)
            getView()?.findViewById<LinearLayoutCompat>(R.id.more_subscriptions)
                ?.setVisibleOrGone(true)
            getView()?.findViewById<LinearLayoutCompat>(R.id.more_subscriptions)
                ?.setOnClickListener { }
        }
        getView()?.findViewById<LinearLayoutCompat>(R.id.more_about)
            ?.setOnClickListener { onSettingsClick() }
        // The banner and the more_import row exclude each other: the banner shows until
        // importBannerIsShown is set, and then the row takes its place. When neither Dropbox nor
        // Google import is enabled, both stay hidden.
        getView()?.findViewById<FrameLayout>(R.id.import_banner)?.setVisibleOrGone(
            !Prefs.importBannerIsShown && (Prefs.enableDropboxImport || Prefs.enableGoogleImport)
        )
        if (getView()?.findViewById<FrameLayout>(R.id.import_banner)?.isVisible() == true) {
            getView()?.findViewById<FrameLayout>(R.id.import_banner)
                ?.setOnClickListener { onImportBannerClick() }
        }
        getView()?.findViewById<LinearLayoutCompat>(R.id.more_import)?.setVisibleOrGone(
            Prefs.importBannerIsShown && (Prefs.enableDropboxImport || Prefs.enableGoogleImport)
        )
        // The divider follows the row's visibility, so no stray line remains when the row is
        // hidden.
        getView()?.findViewById<View>(R.id.more_import_div)
            ?.setVisibleOrGone(getView()?.findViewById<LinearLayoutCompat>(R.id.more_import)?.isVisible() == true)
        getView()?.findViewById<LinearLayoutCompat>(R.id.more_import)
            ?.setOnClickListener { onImportClick() }
        getView()?.findViewById<LinearLayoutCompat>(R.id.more_notifications)
            ?.setOnClickListener { onNotificationsClick() }
        getView()?.findViewById<LinearLayoutCompat>(R.id.more_settings)
            ?.setOnClickListener { onAppSettingsClick() }
        // Rounds only the bottom corners of the background, by 16dp, while family_banner_pic below
        // gets all four corners rounded.
        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_bottom_bg)?.let {
            it.shapeAppearanceModel = it.shapeAppearanceModel
                .toBuilder()
                .setBottomLeftCorner(CornerFamily.ROUNDED, get16dpInPx())
                .setBottomRightCorner(CornerFamily.ROUNDED, get16dpInPx())
                .build()
        }
        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)?.let {
            it.shapeAppearanceModel = it.shapeAppearanceModel
                .toBuilder()
                .setTopLeftCorner(CornerFamily.ROUNDED, get16dpInPx())
                .setTopRightCorner(CornerFamily.ROUNDED, get16dpInPx())
                .setBottomLeftCorner(CornerFamily.ROUNDED, get16dpInPx())
                .setBottomRightCorner(CornerFamily.ROUNDED, get16dpInPx())
                .build()
        }
        // Each collector runs only while the view lifecycle is at least started. collectLatest
        // drops an unfinished update when a newer value arrives. Each collector stores its value
        // and then rerenders, so the banner pairs the newest state with the newest summary.
        val familyStateFlow = PhotosHelper.instanceTypeFlow
        val familyStateOwner = viewLifecycleOwner
        familyStateOwner.lifecycleScope.launch {
            familyStateOwner.whenStarted {
                familyStateFlow.collectLatest {
                    familyState = it
                    updateFamilyBanner()
                }
            }
        }
        val familySummaryFlow = PhotosHelper.familySummaryFlow
        val familySummaryOwner = viewLifecycleOwner
        familySummaryOwner.lifecycleScope.launch {
            familySummaryOwner.whenStarted {
                familySummaryFlow.collectLatest {
                    timelineSummary = it
                    updateFamilyBanner()
                }
            }
        }
        // The url itself is only tested here; when it is null or blank, the extra page row and its
        // divider keep the visibility the layout gives them.
        val extraInfoUrl = Prefs.extraInfoUrl
        if (!extraInfoUrl.isNullOrBlank()) {
            getView()?.findViewById<LinearLayoutCompat>(R.id.more_extra_web_page)
                ?.setVisibleOrGone(true)
            getView()?.findViewById<View>(R.id.more_extra_web_page_divider)
                ?.setVisibleOrGone(true)
            getView()?.findViewById<AppCompatImageView>(R.id.more_extra_web_page_dot)
                ?.setVisibleOrGone(false)
            getView()?.findViewById<AppCompatImageView>(R.id.more_extra_web_page_icon)
                ?.setImageResource(R.drawable.ic_indihome_account)
            val title = getString(R.string.a_indihomeAccount_section)
            getView()?.findViewById<AppCompatTextView>(R.id.more_extra_web_page_txt)?.text =
                title
            getView()?.findViewById<LinearLayoutCompat>(R.id.more_extra_web_page)
                ?.setOnClickListener(MenuClickListener(this, 1, title))
        }
        // The banner shows while Prefs.isSecurityShowBanner is true; onSecurityClick clears that
        // flag, so once the banner is tapped it stays hidden on later visits.
        getView()?.findViewById<FrameLayout>(R.id.security_banner)
            ?.setVisibleOrGone(Prefs.isSecurityShowBanner)
        if (getView()?.findViewById<FrameLayout>(R.id.security_banner)?.isVisible() == true) {
            getView()?.findViewById<FrameLayout>(R.id.security_banner)
                ?.setOnClickListener { onSecurityClick() }
        }
    }

    override fun onResume() {
        super.onResume()
        // A reload is requested on each resume so the two family flows can give fresh values to
        // the collectors set up in onViewReady.
        PhotosHelper.reloadFamilyAndTimeline()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // runCatching swallows any refresh failure, so setStorageInfo still runs with
                // whatever sizes Prefs already holds.
                runCatching {
                    ConnectionManager.profile?.refreshProfile()
                }
            }
            setStorageInfo()
        }
    }

    /**
     * Formats the used and quota sizes on the Default dispatcher, then writes the progress bar and
     * the label on Main. The label is the gallery progress text; it is wrapped in the used-space
     * format with a percent only when that percent is a finite, non-negative number.
     */
    private suspend fun setStorageInfo() {
        var usedPercent = 0f
        var usedSpaceText: String? = null
        withContext(Dispatchers.Default) {
            // A missing size counts as zero, and a zero quota leads into the zero-quota branch
            // below.
            val usedBites = Prefs.profileStorageSize ?: 0L
            val quotaBites = Prefs.profileStorageQuota ?: 0L
            val format = getString(R.string.l_common_byteCountFormatInteger)
            // A zero quota is shown as a zero amount in the third entry of unitChars, so the
            // text never renders a raw zero byte count.
            val quotaText = if (quotaBites == 0L)
                format.format(0f, unitChars[2])
            else
                formatFileSize(quotaBites, format)
            // yield is a cancellation point: if the launching scope is cancelled partway through,
            // formatting stops here instead of continuing.
            yield()
            usedSpaceText = getString(
                R.string.l_common_galleryProgressFormat,
                formatFileSize(usedBites), quotaText
            )
            // This is float division. For example, 536870912 bytes used of a 2147483648-byte quota
            // gives 53687091200 / 2147483648 = 25.0. With a zero quota, the result is NaN when
            // nothing is used and Infinity otherwise, and the check below screens out both.
            usedPercent = (100 * usedBites).toFloat() / quotaBites
        }
        withContext(Dispatchers.Main) {
            // On NaN or Infinity, the bar keeps its previous progress and the label shows the
            // sizes without a percent. Progress takes toInt, so 25.7 shows as 25.
            if (!usedPercent.isNaN() && !usedPercent.isInfinite() && usedPercent >= 0) {
                getView()?.findViewById<ProgressBar>(R.id.account_storage_progress)?.progress =
                    usedPercent.toInt()
                yield()
                usedSpaceText = getString(R.string.l_common_usedSpaceFormat, usedSpaceText, usedPercent)
            }
            getView()?.findViewById<AppCompatTextView>(R.id.account_storage_info)?.text =
                usedSpaceText
        }
    }

    /**
     * Subscribing here and disposing in onStop keeps emissions from reaching storageFileCount
     * while the fragment is stopped. The sorting type is read only when subscribing, so a changed
     * sort takes effect on the next start.
     */
    override fun onStart() {
        super.onStart()
        storageObserver =
            FileManager.offline.getStorageObservable(FilesHelper.getSortingType())
                .subscribe {
                    storageFileCount = it.size
                }
    }

    override fun onStop() {
        storageObserver?.dispose()
        super.onStop()
    }

    private fun onLogoutClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToLogout())
    }

    private fun onProfileClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToMoreCloudProfile())
    }

    private fun onSettingsClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToMoreAbout())
    }

    private fun onImportBannerClick() {
        // The banner is marked as seen before navigating, so the next time this view is built, the
        // more_import row appears instead of the banner.
        Prefs.importBannerIsShown = true
        onImportClick()
    }

    private fun onImportClick() {
        // Both the banner and the row navigate to the same Google import destination, whichever
        // import flag is enabled.
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToGoogle())
    }

    private fun onNotificationsClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToMoreNotifications())
    }

    private fun onAppSettingsClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToSettings())
    }

    /**
     * Seeded from the flows' current values when the fragment is constructed, so
     * updateFamilyBanner has a state to read before the first collected value.
     */
    private var familyState: FamilyEvent = PhotosHelper.instanceTypeFlow.value
    private var timelineSummary: TimelineSummary? = PhotosHelper.familySummaryFlow.value

    private fun onFamilyClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToFamilyFragment())
    }

    private fun onSecurityClick() {
        findNavController().navigate(MoreHomeFragmentDirections.moreHomeToMoreSecurity())
        // The banner is hidden directly here because onViewReady reads the flag only when the view
        // is built.
        Prefs.isSecurityShowBanner = false
        if (getView()?.findViewById<FrameLayout>(R.id.security_banner)?.isVisible() == true) {
            getView()?.findViewById<FrameLayout>(R.id.security_banner)
                ?.setVisibleOrGone(false)
        }
    }

    /**
     * registerForActivityResult has to be called before the fragment is created, and a property
     * initializer meets that requirement.
     */
    val importLauncher = registerForActivityResult(PinActivityContract()) {
    }

    /**
     * Chooses one of three banner looks. FamilyEventNone shows the create prompt. Any other state
     * with a summary shows the empty look when photos plus videos is zero, and otherwise shows the
     * photo look with the cover. With no summary, nothing but the layout params is touched.
     */
    private fun updateFamilyBanner() {
        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)
            ?.let { image ->
                val lp = image.layoutParams as FrameLayout.LayoutParams
                when (familyState) {
                    is FamilyEvent.FamilyEventNone -> {
                        lp.gravity = Gravity.END
                        getView()?.findViewById<FrameLayout>(R.id.family_banner_stroke)
                            ?.setVisibleOrGone(true)
                        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)
                            ?.setImageResource(R.drawable.il_family_create)
                        getView()?.findViewById<AppCompatImageView>(R.id.family_banner_btn)
                            ?.setImageResource(R.drawable.ic_family_create)
                        getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                            ?.setTextColor(getColor(R.color.ink_normal, requireActivity()))
                        getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                            ?.setText(R.string.a_family_createCollection_title)
                        getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                            ?.setTextColor(getColor(R.color.ink_light, requireActivity()))
                        getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                            ?.setText(R.string.a_family_createCollection_message)
                        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_bottom_bg)
                            ?.setBackgroundResource(R.drawable.family_banner_white_gradient_bg)
                        getView()?.findViewById<FrameLayout>(R.id.family_banner)
                            ?.setOnClickListener {
                                Navigation.findNavController(it)
                                    .navigate(MoreHomeFragmentDirections.moreHomeToFamilyFragment())
                            }
                    }
                    else -> {
                        // A null summary leaves the banner as it was; for example, it can still
                        // show the create prompt if the state changes before the summary arrives.
                        timelineSummary?.let { summary ->
                            getView()?.findViewById<AppCompatImageView>(R.id.family_banner_btn)
                                ?.setImageResource(R.drawable.ic_family_manage)
                            // The manage button opens the members screen; the banner, the family's photos.
                            getView()?.findViewById<AppCompatImageView>(R.id.family_banner_btn)
                                ?.setOnClickListener { findNavController().navigate(R.id.fragment_manage_family) }
                            // For example, 3 photos and 2 videos give 5, which picks the plural
                            // text for 5 and the centered photo look; 0 and 0 picks the empty
                            // look.
                            val total = summary.photoCount + summary.videoCount
                            if (total == 0) {
                                lp.gravity = Gravity.END
                                getView()?.findViewById<FrameLayout>(R.id.family_banner_stroke)
                                    ?.setVisibleOrGone(true)
                                getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)
                                    ?.setImageResource(R.drawable.il_family_empty)
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                                    ?.setTextColor(
                                        getColor(
                                            R.color.ink_normal,
                                            requireActivity()
                                        )
                                    )
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                                    ?.setText(R.string.a_family_addFamilyPhotos_title)
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                                    ?.setTextColor(
                                        getColor(
                                            R.color.ink_light,
                                            requireActivity()
                                        )
                                    )
                                // Both the quantity and the format argument are 0, so the current
                                // locale's plural rule for zero chooses the text.
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                                    ?.setText(
                                        resources.getQuantityString(
                                            R.plurals.a_common_photosCount,
                                            0,
                                            0
                                        )
                                    )
                                getView()?.findViewById<ShapeableImageView>(R.id.family_banner_bottom_bg)
                                    ?.setBackgroundResource(R.drawable.family_banner_white_gradient_bg)
                                getView()?.findViewById<FrameLayout>(R.id.family_banner)
                                    ?.setOnClickListener { onFamilyClick() }
                            } else {
                                // The cover is centered with white text over the dark gradient,
                                // and the stroke frame is hidden in this branch only.
                                lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                getView()
                                    ?.findViewById<FrameLayout>(R.id.family_banner_stroke)
                                    ?.setVisibleOrGone(false)
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                                    ?.setTextColor(getColor(R.color.white, requireActivity()))
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_title)
                                    ?.setText(R.string.a_family_familyFotos_title)
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                                    ?.setTextColor(getColor(R.color.white, requireActivity()))
                                getView()?.findViewById<AppCompatTextView>(R.id.family_banner_subtitle)
                                    ?.setText(
                                        resources.getQuantityString(
                                            R.plurals.a_common_photosCount,
                                            total,
                                            total
                                        )
                                    )
                                getView()?.findViewById<ShapeableImageView>(R.id.family_banner_bottom_bg)
                                    ?.setBackgroundResource(R.drawable.family_banner_black_gradient_bg)
                                getView()?.findViewById<FrameLayout>(R.id.family_banner)
                                    ?.setOnClickListener { onFamilyClick() }
                                // Requests a thumbnail sized to the companion's banner dimensions.
                                // When the summary has no cover, or loadPhotoThumbnail returns
                                // null, the picture is cleared so an older cover does not stay on
                                // screen.
                                summary.cover?.let { cover ->
                                    PhotosHelper.loadPhotoThumbnail(image, cover, 8)?.apply {
                                        override(familyBannerWidth, familyBannerHeight)
                                        into(image)
                                    } ?: run {
                                        getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)
                                            ?.setImageDrawable(null)
                                    }
                                } ?: run {
                                    getView()?.findViewById<ShapeableImageView>(R.id.family_banner_pic)
                                        ?.setImageDrawable(null)
                                }
                            }
                        }
                    }
                }
                // Assigning layoutParams back makes the view apply the changed gravity; editing
                // the fields of lp alone does not request a new layout.
                image.layoutParams = lp
            }
    }

    /**
     * Passes the menu title as the navigation argument to the menu fragment.
     */
    private fun onExtraInfoClick(title: String) {
        findNavController().navigate(MoreHomeFragmentDirections.moreToMenuFragment(title))
    }
}
