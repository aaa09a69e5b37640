package app.ui.shared

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.evsatro.ui.more.security.PinMode

/**
 * Opens the PIN screen in the given mode; the result is true when the screen finished with
 * RESULT_OK (the PIN was entered, created or changed).
 */
class PinActivityContract : ActivityResultContract<PinMode, Boolean>() {
    override fun createIntent(context: Context, input: PinMode): Intent =
        Intent(context, PinActivity::class.java).putExtra("pin_mode", input)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}
