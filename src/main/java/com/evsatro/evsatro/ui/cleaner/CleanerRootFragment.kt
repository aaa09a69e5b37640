/*
 * Picks which cleaner sub-screen to show in a nested navigation host, based on the shared
 * selection state. While the view is started, the fragment collects the view model's uiState and
 * maps each state to a CleanerScreen. The first known screen becomes the start destination of a
 * freshly inflated cleaner graph. Later changes dismiss any open dialog, pop the current
 * destination and navigate to the new one.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.telkomsigma.mobilecloudbisnis.R
import cleaner.SelectionState
import kotlinx.android.synthetic.main.fragment_cleaner_root.*
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CleanerRootFragment : BaseNavFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_cleaner_root
    private val viewModel by viewModels<CleanerRootVM>()

    private lateinit var navController: NavController

    /**
     * Destination currently shown, compared with each new state so repeated states for the same
     * screen cause no navigation; UNKNOWN until the graph is set.
     */
    private var screen: CleanerScreen = CleanerScreen.UNKNOWN

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Local to this view, so a recreated view sets the graph again instead of navigating a
        // controller that has none.
        var isInitialized = false
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is paused while the view lifecycle is below STARTED.
            viewLifecycleOwner.whenStarted {
                viewModel.uiState.collectLatest { state ->
                    logVerbose(TAG, "CLEANER COMMON STATE: $state")
                    val nextScreen = when (state) {
                        is SelectionState.Idle -> CleanerScreen.INACTIVE
                        is SelectionState.All -> CleanerScreen.ANALYZING
                        is SelectionState.Partial -> {
                            // Drop the previous selections once a new analysis result arrives
                            for ((_, items) in CleanerHelper.analysisResults) {
                                // Empties each item list but keeps its key in analysisResults.
                                items.clear()
                            }
                            // A result of 0 bytes maps to EMPTY, while any positive count such as
                            // 1024 maps to ANALYZED.
                            if (state.bytes > 0L) CleanerScreen.ANALYZED
                            else CleanerScreen.EMPTY
                        }

                        is SelectionState.None -> CleanerScreen.CLEANING
                        is SelectionState.Custom -> {
                            if (state.bytes > 0L) CleanerScreen.CLEANED
                            else {
                                // Starts a new analysis. Returning UNKNOWN leaves the shown screen
                                // as it is.
                                CleanerHelper.analyze(false)
                                CleanerScreen.UNKNOWN
                            }
                        }
                    }
                    // UNKNOWN is skipped here, so its resId of 0 is never used as a destination.
                    if (nextScreen != CleanerScreen.UNKNOWN) {
                        if (!isInitialized) {
                            isInitialized = true
                            screen = nextScreen

                            logVerbose(TAG, "START SCREEN = $screen")
                            navController = cleaner_host_fragment.findNavController()
                            val navGraph = navController.navInflater.inflate(
                                R.navigation.navigation_cleaner
                            )
                            // Set before setGraph so the host opens directly on the current
                            // screen.
                            navGraph.setStartDestination(screen.resId)
                            navController.setGraph(navGraph, null)
                        } else if (screen != nextScreen) {
                            logVerbose(TAG, "SHOW SCREEN $nextScreen")
                            // Closes a dialog opened by the screen being left.
                            viewModel.dialog.dismissIfShowing()
                            screen = nextScreen
                            // Popping first makes the new screen replace the current one instead
                            // of stacking on top of it.
                            navController.popBackStack()
                            navController.navigate(nextScreen.resId, null, null)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    enum class CleanerScreen(val resId: Int) {
        UNKNOWN(0),
        INACTIVE(R.id.fragment_cleaner_inactive),
        ANALYZING(R.id.fragment_cleaner_analyzing),
        ANALYZED(R.id.fragment_cleaner_analyzed),
        CLEANING(R.id.fragment_cleaner_cleaning),
        CLEANED(R.id.fragment_cleaner_cleaned),
        EMPTY(R.id.fragment_cleaner_empty),
    }
}
