package v4

import androidx.biometric.BiometricPrompt

/**
 * What a screen does with the outcome of a biometric prompt; BiometricCallbackWrapper hands the
 * prompt's results to it.
 */
abstract class BiometricCallback {
    abstract fun onError(errorCode: Int, errString: String)

    abstract fun onSuccess(result: BiometricPrompt.AuthenticationResult)
}
