/*
 * Shows a two-screen bottom-sheet wizard whose content follows the view model's wizardScreen flow.
 * onViewCreated measures three toolbar buttons once before drawing, then collects the flow while
 * the view is started. The tab-demo screen starts a looping job that pages the demo pager and
 * slides a highlight between the measured button positions. Its continue button writes
 * AUTOUPLOAD_SETTINGS into wizardScreenFlow. The opt-in screen's buttons write Prefs, then dismiss
 * or navigate. setupDialog and a drag callback keep the sheet expanded, and onDismiss removes that
 * callback and cancels the loop job.
 */
package com.evsatro.evsatro.ui.photos.wizard

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.tool.hasStoragePermission
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.animateScrollToPage
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent
import kotlinx.android.synthetic.main.sheet_photos_wizard.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import adapters.WizardPagerAdapter
import kotlin.math.abs

/**
 * Non-cancelable wizard sheet with two screens, chosen by the value of wizardScreen: an animated
 * tab demo, then an autoupload opt-in.
 */
class PhotosWizardActionSheet : BottomSheetDialogFragment() {
    /**
     * Scoping the view model to the primary PhotosNavFragment shares its instance with that
     * fragment. The cast throws if the current primary fragment is of another type, so the sheet
     * must only be shown over that fragment.
     */
    private val photosVMLazy by lazy {
        val fragment = getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment
        ViewModelProvider(fragment).get(PhotosRootVM::class.java)
    }
    /**
     * The page the pager was on before its latest flip. On the middle page it decides whether the
     * next flip goes forward or back.
     */
    private var lastPagerPosition = 0
    /**
     * The demo loop job. It is cancelled before a new one starts, when the opt-in screen is shown,
     * and on dismiss.
     */
    private var collectJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close the sheet, so it closes only through
        // continue_btn's dismiss().
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_photos_wizard, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        wizard_pager.adapter = WizardPagerAdapter(this)

        val topBtnBg = top_btn_bg
        // This start margin is subtracted from each button's on-screen x, turning screen positions
        // into translationX offsets for the highlight.
        val automarginStart = (phone_layout.layoutParams as LinearLayoutCompat.LayoutParams).marginStart

        // Index 0 is search, 1 is timeline and 2 is albums. Both arrays are filled in the pre-draw
        // block and read by the demo loop.
        val widthArray = arrayOf(0, 0, 0)
        val translationXArray = arrayOf(0, 0, 0)

        val topBtnBgLayoutParams = topBtnBg.layoutParams as ConstraintLayout.LayoutParams
        // Pre-draw runs after layout, so measured widths and screen locations are valid here. The
        // highlight starts sized and placed under the search button.
        phone_layout.doOnPreDraw {
            val location = intArrayOf(0, 0)
            widthArray[0] = toolbar_btn_search.measuredWidth
            widthArray[1] = toolbar_btn_timeline.measuredWidth
            widthArray[2] = toolbar_btn_albums.measuredWidth
            toolbar_btn_search.getLocationOnScreen(location)
            translationXArray[0] = location[0] - automarginStart
            toolbar_btn_timeline.getLocationOnScreen(location)
            translationXArray[1] = location[0] - automarginStart
            toolbar_btn_albums.getLocationOnScreen(location)
            translationXArray[2] = location[0] - automarginStart

            topBtnBgLayoutParams.width = widthArray[0]
            topBtnBg.translationX = translationXArray[0].toFloat()
            topBtnBg.layoutParams = topBtnBgLayoutParams
        }
        // whenStarted pauses collection while the view is below STARTED. collectLatest cancels the
        // handling of a previous screen value when a new one arrives.
        val screenFlow = photosVMLazy.wizardScreen
        val lifecycleOwner = viewLifecycleOwner
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.whenStarted {
                screenFlow.collectLatest { item ->
                    if (item == PhotosWizardScreen.TIMELINE_ALBUMS) {
                        autoupload_switch.setVisibleOrGone(false)
                        phone_layout.setVisibleOrGone(true)
                        more_settings_btn.setVisibleOrGone(false)
                        wizard_title.setText(R.string.l_photos_fsTitle)
                        wizard_subtitle.setText(R.string.l_photos_fsMessage)

                        // Cancelling first stops a repeated TIMELINE_ALBUMS emission from running
                        // two flip loops at once.
                        collectJob?.cancel()
                        // Flips the demo pager periodically and slides the highlight under the matching toolbar button
                        collectJob = lifecycleScope.launchWhenStarted {
                            // The loop makes at most 1000 flips, one every 2 seconds, so it ends
                            // after about 2000 seconds.
                            repeat(1_000) {
                                delay(2_000)
                                // The safe call skips a flip if the synthetic view is gone.
                                wizard_pager?.let { pager ->
                                    val i = when {
                                        // The target cycles back and forth: from 0 it goes to 1,
                                        // from 1 after 0 it goes to 2, from 2 it goes to 1, and
                                        // from 1 after 2 it goes to 0. The order is therefore
                                        // 0,1,2,1,0,1,2.
                                        pager.currentItem == 0 || pager.currentItem == 2 -> 1
                                        pager.currentItem == 1 && lastPagerPosition == 0 -> 2
                                        else -> 0
                                    }
                                    // Width and translation deltas come from the highlight's
                                    // current state. For example, a width of 80 moving to 120
                                    // gives delta 40, and at percent 0.5 the width becomes 100.
                                    val delta = widthArray[i] - topBtnBgLayoutParams.width
                                    val deltaTranslateX =
                                        translationXArray[i] - topBtnBg.translationX
                                    val startWidth = topBtnBgLayoutParams.width
                                    val startTranslateX = topBtnBg.translationX
                                    lastPagerPosition = pager.currentItem
                                    // The highlight jumps to the target here, but the first
                                    // onPageChanged call overwrites it with the interpolated value
                                    // from startTranslateX. abs() makes the interpolation use the
                                    // magnitude of percent whatever its sign.
                                    topBtnBg.translationX = translationXArray[i].toFloat()
                                    pager.animateScrollToPage(i, onPageChanged = { percent ->
                                        topBtnBgLayoutParams.width =
                                            startWidth + (delta * abs(percent)).toInt()
                                        topBtnBg.layoutParams = topBtnBgLayoutParams
                                        topBtnBg.translationX = startTranslateX + (deltaTranslateX *
                                                abs(percent))
                                    })
                                }
                            }
                        }
                        // The collector itself does not switch screens. The flow value set here
                        // drives the next branch.
                        continue_btn.setOnClickListener {
                            photosVMLazy.wizardScreenFlow.value = PhotosWizardScreen.AUTOUPLOAD_SETTINGS
                        }
                    } else {
                        // Leaving the demo screen stops the flip loop so it no longer moves the
                        // hidden pager.
                        collectJob?.cancel()
                        autoupload_switch.setVisibleOrGone(true)
                        more_settings_btn.setVisibleOrGone(true)
                        phone_layout.setVisibleOrGone(false)
                        wizard_title.setText(R.string.l_photos_fsAutoUploadTitle)
                        wizard_subtitle.setText(R.string.l_photos_fsAutoUploadWarning)

                        continue_btn.setOnClickListener {
                            // The preview is marked as shown whether or not the switch is on.
                            Prefs.isLayerAutouploadPreviewShown = true
                            if (switch_autoupload.isChecked) {
                                // Autoupload is enabled only when storage permission is already
                                // held. Otherwise a permission request event is posted and
                                // isAutouploadEnabled is not changed here.
                                if (hasStoragePermission()) {
                                    Prefs.isAutouploadEnabled = true
                                    photosVMLazy.recheckPermissionsAndRefresh()
                                } else {
                                    photosVMLazy.requestPermissionsFlow.value = ConsumableEvent(true)
                                }
                            }
                            // The sheet closes in every case, including when the switch is off.
                            dismiss()
                        }

                        more_settings_btn.setOnClickListener {
                            Prefs.isLayerAutouploadPreviewShown = true
                            // This opens settings without calling dismiss().
                            findNavController().navigate(R.id.fragment_photos_settings, null, null)
                        }

                        // The switch is turned on again each time this screen is shown.
                        switch_autoupload.isChecked = true
                        // Tapping anywhere in the row toggles the switch.
                        enable_autoupload.setOnClickListener {
                            switch_autoupload.isChecked = !switch_autoupload.isChecked
                        }
                    }
                }
            }
        }
    }

    /**
     * Removing the callback here keeps it from acting on a closed dialog, and the demo loop is
     * cancelled with it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (dialog as? BottomSheetDialog)?.behavior?.removeBottomSheetCallback(bottomSheetCallback)
        collectJob?.cancel()
        super.onDismiss(dialog)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // A BottomSheetDialogFragment builds a BottomSheetDialog, which makes this cast hold.
        val bs = (dialog as BottomSheetDialog).behavior
        // The sheet opens fully rather than at peek height.
        bs.state = BottomSheetBehavior.STATE_EXPANDED
        bs.addBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * The property is initialized during construction, so it exists before setupDialog registers
     * it.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        // Any drag is answered by forcing STATE_EXPANDED, so the user cannot pull the sheet down.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Snap back to expanded as soon as the user starts dragging the sheet
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Slide offsets are ignored, and only state changes matter.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
