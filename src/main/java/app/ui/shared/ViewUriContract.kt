package app.ui.shared

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens a content uri in another app (ACTION_VIEW) with read and write access; the result tells
 * whether that app answered RESULT_OK.
 */
class ViewUriContract : ActivityResultContract<Uri?, Boolean>() {
    override fun createIntent(context: Context, input: Uri?): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(input, input?.let { context.contentResolver.getType(it) })
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        resultCode == Activity.RESULT_OK
}
