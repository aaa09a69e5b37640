/*
 * Base bottom sheet dialog that, when its arguments carry full_screen set to true, puts the host
 * activity window into full-screen mode on Android Q and later and restores that window on
 * dismiss. It also keeps a per-view cache, emptied when the view is destroyed, and dismisses
 * itself on destroy unless its state was saved.
 */
package com.evsatro.evsatro.ui

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import systemui.FullScreenMode
import systemui.SystemUiReset

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    var fullScreen = false

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No arguments and no key both mean false.
        fullScreen = arguments?.getBoolean("full_screen", false) ?: false
        if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity?.window?.let { FullScreenMode.enable(it) }
        }
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    open fun clearViewCache() {
        cachedViews.clear()
    }

    @CallSuper
    final override fun onDestroy() {
        super.onDestroy()
        // This override is final, so the dialog is dismissed when the fragment is destroyed,
        // unless its state was saved for restoring.
        if (!isStateSaved) dismiss()
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Resetting the system UI flags of the dialog window
        if (fullScreen) dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    @CallSuper
    override fun onDismiss(dialog: DialogInterface) {
        // Same version check as onCreate, so the host window is restored only where it was
        // switched.
        if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity?.window?.let { SystemUiReset.restore(it) }
        }
        super.onDismiss(dialog)
    }

    protected val cachedViews = mutableMapOf<Int, View?>()

    /**
     * The action runs before the dismissal; with null the sheet is only dismissed.
     */
    fun dismissWithAction(action: (() -> Unit)? = null) {
        action?.invoke()
        dismiss()
    }
}
