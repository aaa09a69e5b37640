/*
 * Helpers for the contracts: one checks which FinalizeFileTransaction variant was given, the other
 * reports whether the photo picker can be used on this device.
 */
package app.activity.contracts

import android.annotation.SuppressLint
import android.os.Build
import android.os.ext.SdkExtensions

internal object ContractUtils {

    /**
     * Accepts ContentInput and NoInput alike and does nothing with either.
     */
    fun validateInput(input: FinalizeFileTransaction) = when (input) {
        is ContentInput -> Unit
        is NoInput -> Unit
    }

    @SuppressLint("ClassVerificationFailure", "NewApi")
    fun isPhotoPickerAvailable(): Boolean {
        // True on API 33 and up, or on API 30 to 32 when the R extension is at least 2; for
        // example, API 31 with extension 1 gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2)
    }
}
