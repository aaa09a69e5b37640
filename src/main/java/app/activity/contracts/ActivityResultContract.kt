package app.activity.contracts

import android.content.Intent
import androidx.activity.ComponentActivity

/**
 * A contract that turns an input of type [I] into an [Intent] and parses the result of the
 * launched activity into an output of type [O].
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Builds the intent to launch. It is used only when createSynchronousResult gives no result.
     */
    abstract fun createIntent(context: ComponentActivity, input: I): Intent

    /**
     * Optional method to provide a synchronous result for this contract.
     *
     * @return a [SynchronousResult] holding the result, or `null` if the contract requires an
     * intent to get a result. The default implementation always returns `null`.
     */
    open fun createSynchronousResult(context: ComponentActivity, input: I): SynchronousResult<O>? {
        return null
    }

    /**
     * Converts the result code and intent of a finished activity to an object of type [O].
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * A wrapper around an already known result, returned from [createSynchronousResult].
     */
    class SynchronousResult<T>(val value: T)
}
