package app.activity.contracts

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult

/**
 * An [ActivityResultContract] that launches the given intent unchanged and wraps the result
 * in an [ActivityResult].
 */
class StartActivityContract : ActivityResultContract<Intent, ActivityResult>() {
    /**
     * The given intent is launched as is, with nothing added.
     */
    override fun createIntent(context: ComponentActivity, input: Intent): Intent = input

    /**
     * The code and data are passed through without checking for RESULT_OK.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
