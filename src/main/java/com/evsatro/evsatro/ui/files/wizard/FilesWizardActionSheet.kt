/*
 * Shows a non-cancelable files wizard bottom sheet that follows the screen state of the
 * FilesRootVM belonging to the current primary FilesRootFragment. In MAIN state it installs a
 * fresh pager adapter and starts a timed demo coroutine that flashes a pressed background, swipes
 * to page 1 and scrolls the documents page down. Any other state cancels that demo and switches
 * the layout to an import prompt. The button listeners either record the wizard as shown and
 * dismiss, or write IMPORT into the view model's screenState. A bottom sheet callback registered
 * in setupDialog and removed in onDismiss keeps the sheet expanded.
 */
package com.evsatro.evsatro.ui.files.wizard

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ui.files.FilesRootFragment
import com.evsatro.evsatro.ui.files.FilesRootVM
import com.evsatro.evsatro.ui.utils.animateScrollToPage
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.InterceptFrameLayout
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class FilesWizardActionSheet : BottomSheetDialogFragment() {

    /**
     * Holds the running demo coroutine so that a new MAIN emission, a non-MAIN state or a
     * dismissal can cancel it.
     */
    var collectJob: Job? = null

    /**
     * Resolved on first use in onViewCreated, so the view model comes from that fragment's store;
     * the cast throws if the current primary fragment is not a FilesRootFragment.
     */
    private val filesVM by lazy {
        val fragment = getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as FilesRootFragment
        ViewModelProvider(fragment).get(FilesRootVM::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close the sheet, so it closes only through the
        // click listeners below.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_files_wizard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val state = filesVM.screenStateFlow
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED, and collectLatest cancels
            // an unfinished handler body when a newer state arrives.
            viewLifecycleOwner.whenStarted {
                state.collectLatest { mode ->
                    if (mode == FilesWizardScreen.MAIN) {
                        // A new adapter replaces the pager's adapter on every MAIN emission.
                        val adapter = FilesWizardAdapter(this@FilesWizardActionSheet)
                        requireView().findViewById<ViewPager2>(R.id.wizard_pager).adapter = adapter
                        // The demo runs in the fragment's lifecycleScope rather than in the
                        // collector, so collectLatest does not stop it; the previous one must be
                        // cancelled by hand.
                        collectJob?.cancel()
                        // Demo: move to the documents page, then scroll its content down
                        collectJob = lifecycleScope.launchWhenStarted {
                            // Timeline: 2000 ms wait, 369 ms of pressed background, page swipe,
                            // 1500 ms wait, then a 2000 ms scroll, about 5.9 s in all.
                            delay(2000)
                            adapter.setPressedBackgroundVisible(true)
                            delay(369)
                            adapter.setPressedBackgroundVisible(false)

                            // The coroutine is tied to the fragment, not its view, so the view may
                            // already be gone here; the safe calls then skip each step.
                            this@FilesWizardActionSheet.view?.findViewById<ViewPager2>(R.id.wizard_pager)
                                ?.animateScrollToPage(1)
                            this@FilesWizardActionSheet.view?.findViewById<AppCompatImageView>(R.id.toolbar_back)
                                ?.setVisibleOrGone(true)
                            this@FilesWizardActionSheet.view?.findViewById<AppCompatTextView>(R.id.toolbar_title)?.text =
                                getString(R.string.l_files_documentsTitle)

                            delay(1500)
                            val page = adapter.documentsPage
                            // If the documents page has no view yet, the scroll step is skipped.
                            val sv = page.view?.findViewById<ScrollView>(R.id.scroll_view)
                            if (sv != null) {
                                // Animates scrollY toward sv.bottom, the view's bottom edge in its
                                // parent; ScrollView clamps the value to its scroll range.
                                ObjectAnimator.ofInt(sv, "scrollY", sv.bottom)
                                    .setDuration(2000).start()
                            }
                        }

                        requireView().findViewById<FrameLayout>(R.id.continue_btn)
                            .setOnClickListener(ContinueClickListener(this@FilesWizardActionSheet))
                    } else {
                        // Stops the demo before the layout is switched to the import prompt.
                        collectJob?.cancel()
                        requireView().findViewById<AppCompatButton>(R.id.go_to_import)
                            .setVisibleOrGone(true)
                        requireView().findViewById<AppCompatImageView>(R.id.toolbar_back)
                            .setVisibleOrGone(false)
                        requireView().findViewById<AppCompatImageView>(R.id.toolbar_multiselect)
                            .setVisibleOrGone(false)
                        requireView().findViewById<AppCompatImageView>(R.id.toolbar_search)
                            .setVisibleOrGone(false)
                        requireView().findViewById<InterceptFrameLayout>(R.id.view_pager_parent)
                            .setVisibleOrGone(false)

                        requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
                            getString(R.string.l_importTitle)
                        requireView().findViewById<AppCompatTextView>(R.id.wizard_title).text =
                            getString(R.string.l_settings_importFromTitle)
                        requireView().findViewById<AppCompatTextView>(R.id.wizard_subtitle).text =
                            getString(R.string.l_import_fsMessage)
                        requireView().findViewById<AppCompatButton>(R.id.go_to_import)
                            .setVisibleOrGone(true)
                        requireView().findViewById<ConstraintLayout>(R.id.import_layout)
                            .setVisibleOrGone(true)

                        // In import mode the continue button ends the wizard without importing.
                        requireView().findViewById<FrameLayout>(R.id.continue_btn).setOnClickListener(
                            SkipClickListener(this@FilesWizardActionSheet)
                        )
                        requireView().findViewById<AppCompatButton>(R.id.go_to_import)
                            .setOnClickListener(GoToImportClickListener(this@FilesWizardActionSheet))
                    }
                }
            }
        }
    }

    /**
     * Unregisters the callback first, then stops the demo so it cannot keep touching views after
     * the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (dialog as? BottomSheetDialog)?.behavior?.removeBottomSheetCallback(bottomSheetCallback)
        collectJob?.cancel()
        super.onDismiss(dialog)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val d = (dialog as BottomSheetDialog).behavior
        d.state = BottomSheetBehavior.STATE_EXPANDED
        d.addBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * Property initializers run during construction, so this object exists before setupDialog uses
     * it.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Snapping back to expanded as soon as a drag begins stops the sheet from being
            // dragged closed.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                (dialog as? BottomSheetDialog)?.behavior
                    ?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Slide progress is not used.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    class ContinueClickListener(private val sheet: FilesWizardActionSheet) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Both flags default to false, so with neither import enabled the wizard simply ends.
            if (
                !Prefs.preferences.getBoolean("enable_google_import", false) &&
                !Prefs.preferences.getBoolean("enable_dropbox_import", false)
            ) {
                // Stores the shown flag so that, as far as Prefs is used for it, the wizard is
                // marked done before closing.
                Prefs.setFilesWizardShown(true)
                sheet.dismiss()
            } else {
                // With an import enabled, the sheet stays open and the view model is moved to
                // IMPORT.
                sheet.filesVM.screenState.value = FilesWizardScreen.IMPORT
            }
        }

    }

    class SkipClickListener(private val sheet: FilesWizardActionSheet) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Records the wizard as shown and closes without any import step.
            Prefs.setFilesWizardShown(true)
            sheet.dismiss()
        }
    }

    class GoToImportClickListener(private val sheet: FilesWizardActionSheet) : View.OnClickListener {
        override fun onClick(v: View?) {
            Prefs.setFilesWizardShown(true)
            sheet.dismiss()
            // After the dismissal, logs the import view event with no context and navigates to the
            // import fragment through the sheet's nav controller.
            AnalyticsTracker.logEvent(null, "import_view")
            sheet.findNavController().navigate(R.id.fragment_import, null, null)
        }
    }
}
