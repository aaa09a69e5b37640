/*
 * Click listener for the files home screen: action 0 turns on multiple-choice selection in the
 * adapter, and any other value opens the action sheet with false.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesHomeFragment

class FilesHomeClickListener(val fragment: FilesHomeFragment, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Throws if the adapter has no interaction controller yet.
            0 -> fragment.adapter.interactionController!!.setMultipleChoiceMode(true)
            else -> fragment.showActionSheet(false)
        }
    }

}
