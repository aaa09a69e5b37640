package v4

import androidx.biometric.BiometricPrompt

/**
 * The BiometricPrompt callback that passes errors and success on to a BiometricCallback. A failed
 * attempt (a finger not recognised) leaves the prompt open, so it is not passed on.
 */
class BiometricCallbackWrapper(
    private val callback: BiometricCallback,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        callback.onError(errorCode, errString.toString())
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        callback.onSuccess(result)
    }
}
