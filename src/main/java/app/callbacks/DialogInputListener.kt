/*
 * Handles text submitted from a dialog: non-empty input sets the view model's password dialog to
 * loading and asks the view model to fetch and open a shared album.
 */
package app.callbacks

import android.app.Activity
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.NavActivityVM

class DialogInputListener(
    val viewModel: NavActivityVM,
    val activity: Activity,
    val inputText: String
) : Dialogs.TextResultListener {

    override fun onTextEntered(input: String) {
        // Empty input is ignored and no loading state is shown.
        if (input.isNotEmpty()) {
            // If passwordDialog is null no loading state is shown, but the fetch still runs, with
            // inputText and the entered text passed as separate arguments.
            viewModel.passwordDialog?.setLoading(true)
            viewModel.fetchAndOpenSharedAlbum(activity, inputText, input, false)
        }
    }
}
