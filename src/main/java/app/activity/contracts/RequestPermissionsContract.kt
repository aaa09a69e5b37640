/*
 * Requests a set of runtime permissions. It skips the launch when the answer is already known, and
 * otherwise turns the returned grant results into a map from each permission name to whether it
 * was granted.
 */
package app.activity.contracts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import compat.ContextPermissions

/**
 * Requests several permissions at once and reports for each of them whether it was granted.
 */
class RequestPermissionsContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    /**
     * Puts the permission names under the extra key that parseResult later reads back.
     */
    override fun createIntent(context: ComponentActivity, input: Array<String>): Intent =
        Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)

    override fun createSynchronousResult(
        context: ComponentActivity,
        input: Array<String>
    ): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        // An empty request finishes at once with an empty map, and no activity is started.
        if (input.isEmpty()) return ActivityResultContract.SynchronousResult(emptyMap<String, Boolean>())

        // Stops checking at the first permission that is not granted.
        val allGranted = input.all {
            ContextPermissions.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        // Returning null when any permission is missing makes the caller launch the intent. When
        // all are granted, every name maps to true.
        return if (allGranted) {
            ActivityResultContract.SynchronousResult(
                input.associateWith { true }
            )
        } else null
    }

    override fun parseResult(code: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or failed request, or one with no data, gives an empty map and not a map of
        // false values.
        if (code != Activity.RESULT_OK || intent == null) return emptyMap()

        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        // If either array is missing, the result is empty.
        return if (grantResults != null && permissions != null) {
            val bools = grantResults.map {
                it == PackageManager.PERMISSION_GRANTED
            }
            // The two arrays are paired by position, and zip stops at the shorter one. For
            // example, [A, B] with results [GRANTED, DENIED] gives {A=true, B=false}. A repeated
            // name keeps its last value.
            permissions.toList().zip(bools).toMap()
        } else emptyMap()
    }
}
