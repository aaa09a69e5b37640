/*
 * Builder holds the dialog's texts in LiveData fields and an optional callback; show reads the
 * current texts once to build the AlertDialog, so texts changed after it appears do not reach it.
 */
package com.evsatro.evsatro.ui.more.about

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.evsatro.evsatro.ui.Dialogs
import com.telkomsigma.mobilecloudbisnis.R

/**
 * A confirmation dialog whose texts are set on its Builder before it is shown: the positive button
 * confirms, the cancel button and dismissing cancel.
 */
class CallAlertDialog {
    class Builder {
        val titleTextLiveData = MutableLiveData<CharSequence?>()
        val messageTextLiveData = MutableLiveData<CharSequence?>()
        val positiveTextLiveData = MutableLiveData<CharSequence?>()
        private var callback: Dialogs.DialogCallback? = null

        fun callback(callback: Dialogs.DialogCallback) {
            this.callback = callback
        }

        fun show(fragment: Fragment): AlertDialog {
            // Read once, so the listeners use the callback that was set when show ran.
            val callback = callback
            // A button click dismisses without cancelling, so the cancel button and a cancel by
            // back press or outside touch each report onDismissed once.
            return AlertDialog.Builder(fragment.requireContext())
                .setTitle(titleTextLiveData.value)
                .setMessage(messageTextLiveData.value)
                .setPositiveButton(positiveTextLiveData.value) { _, _ -> callback?.onPositiveClick() }
                .setNegativeButton(R.string.a_common_cancel) { _, _ -> callback?.onDismissed() }
                .setOnCancelListener { callback?.onDismissed() }
                .show()
        }
    }
}
