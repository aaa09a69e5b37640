package app.ui.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens the system page where the user grants this app access to all files (Android 11 and
 * later). The page gives no result, so callers check the permission again when it returns.
 */
class ManageAllFilesContract : ActivityResultContract<Unit?, Int>() {
    override fun createIntent(context: Context, input: Unit?): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                .setData(Uri.parse("package:" + context.packageName))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + context.packageName))
        }

    override fun parseResult(resultCode: Int, intent: Intent?): Int = resultCode
}
