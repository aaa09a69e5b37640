/*
 * Radio-group listener that maps the checked menu id to a sort value and stores it in shared
 * preferences under files_sorting_type, then calls onChanged and closes the dialog.
 */
package ui.files.listeners

import android.widget.RadioGroup
import com.evsatro.evsatro.ui.files.FilesBaseFragment
import com.evsatro.evsatro.work.Prefs

class SortOrderCheckedListener(val onChanged: () -> Unit, val dialog: androidx.appcompat.app.AlertDialog?) : RadioGroup.OnCheckedChangeListener {


    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Stays 0 when no SortType has a matching menuId, so an unknown id is stored as 0.
        var sort = 0

        for (it in FilesBaseFragment.SortType.values()) {
            if (it.menuId == checkedId) {
                sort = it.sortValue
                break
            }
        }

        Prefs.let {
            val sharedPreferences = it.preferences
            // Only a changed value is written; re-checking the stored choice leaves the
            // preference, the callback and the dialog untouched.
            if (sort != sharedPreferences.getInt("files_sorting_type", 0)) {
                sharedPreferences.edit().putInt("files_sorting_type", sort).apply()
                onChanged.invoke()
                dialog?.dismiss()
            }
        }
    }
}
