/*
 * Adapts BiometricPrompt's callback to the app's BiometricCallback, one overridden method per
 * event.
 */
package app.callbacks

import androidx.biometric.BiometricPrompt

/**
 * Passes the prompt's authentication events on to a BiometricCallback.
 */
class BiometricCallbackWrapper(
    private val callback: BiometricCallback
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // The prompt gives a CharSequence, which becomes a String here.
        callback.onError(errorCode, errString.toString())
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        callback.onSuccess(result)
    }

    override fun onAuthenticationFailed() {
        callback.onFailed()
    }
}
