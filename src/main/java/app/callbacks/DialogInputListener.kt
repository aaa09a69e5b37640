package app.callbacks

import android.app.Activity
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.NavActivityVM

class DialogInputListener(
    val viewModel: NavActivityVM,
    val activity: Activity,
    val inputText: String?
) : Dialogs.TextResultListener {

    override fun onInput(input: String?) {
        // A null input throws here; empty input is ignored and no loading state is shown.
        if (input!!.isNotEmpty()) {
            viewModel.loadingDialog?.setLoading(true)
            viewModel.submitInput(activity, inputText, input, false)
        }
    }
}
