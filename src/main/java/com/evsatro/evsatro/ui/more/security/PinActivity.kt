/*
 * Runs the four-digit passcode screen for creating, changing or entering a code, chosen by the
 * PinMode extra, with an optional biometric prompt in enter mode. Keypad listeners call
 * onDigitPressed, which edits the passcode and screen state held in PinVM. Two collectors started
 * in onCreate redraw the dots, erase key and title from those flows, and finish with RESULT_OK
 * once the state reaches CODE_CONFIRMED. A failed code saves the state to return to in
 * currentScreenState before showing INVALID_CODE. onResume opens the biometric prompt and a
 * storage subscription, and onStop cancels both.
 */
package com.evsatro.evsatro.ui.more.security

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.pinpad.PinExitKeypadListener
import app.pinpad.PinKeypadListener
import app.pinpad.PinLogoutClickListener
import app.pinpad.PinResetKeypadListener
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.screenHeight
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.dpToPx
import androidx.core.view.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.DotView
import com.evsatro.evsatro.ui.view.DotViewState
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.disposables.Disposable
import java.util.concurrent.Executor
import kotlinx.coroutines.delay
import androidx.biometric.BiometricManager
import app.callbacks.BiometricCallback
import app.callbacks.BiometricCallbackWrapper

class PinActivity : ActivityBase() {

    override val isPinCheckEnabled: Boolean
        get() = false

    /**
     * Resolved on first use, so it must not be read before setContentView. Entries may be null if
     * a dot id is missing from the layout. Its four slots match the four-digit code length.
     */
    val dotViews: Array<DotView?> by lazy {
        arrayOf(
            findViewById(R.id.dot1),
            findViewById(R.id.dot2),
            findViewById(R.id.dot3),
            findViewById(R.id.dot4)
        )
    }

    /**
     * Kept so onStop can cancel an authentication that is still in progress.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Replaced on every onResume and disposed in onStop, so at most one storage subscription is
     * live.
     */
    private var storageSubscription: Disposable? = null
    internal var storageItemCount = 0
    /**
     * Set after the first MotionLayout transition completes, so the second transition runs only
     * once.
     */
    private var endTransitionShown = false

    val viewModel: PinVM by viewModels()

    /**
     * Digits are appended until the code holds four, and the fourth digit triggers a check chosen
     * by the current screen state. For example, in ENTER_PASSCODE with 123 entered, pressing 4
     * gives 1234, which is compared with the stored code. A match moves to CODE_CONFIRMED, while a
     * mismatch saves ENTER_PASSCODE in currentScreenState and shows INVALID_CODE. Once four digits
     * are held, presses are ignored in any state other than INVALID_CODE.
     */
    fun onDigitPressed(view: View, digit: Char) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        viewModel.run {
            val p = mutablePasscode
            val s = p.value.orEmpty()
            val l = s.length
            val i = PinScreenState.INVALID_CODE
            val st = screenState
            val ms = mutableScreenState
            when {
                l < 4 -> {
                    p.value = s + digit
                    // With fewer than four digits there is nothing to check yet.
                    if (p.value.orEmpty().length < 4) return@run
                    when (st.value) {
                        PinScreenState.CHANGE_PASSCODE -> {
                            // The current passcode must match before a new one is created
                            if (p.value == Prefs.getPinCode()) {
                                // Clear the entry so the new code starts from an empty field.
                                p.value = ""
                                ms.value = PinScreenState.CREATE_PASSCODE
                            } else {
                                currentScreenState = ms.value
                                ms.value = i
                            }
                        }
                        PinScreenState.CREATE_PASSCODE -> {
                            // The first entry is held in the view model until it is repeated, and
                            // nothing is saved yet.
                            pin = p.value.orEmpty()
                            p.value = ""
                            ms.value = PinScreenState.CREATE_PASSCODE_REPEAT
                        }
                        PinScreenState.CREATE_PASSCODE_REPEAT -> {
                            // Only a matching repeat is saved. On a mismatch, currentScreenState
                            // stays CREATE_PASSCODE_REPEAT, so the retry asks only for the repeat
                            // and keeps the first entry in pin.
                            if (p.value == pin) {
                                Prefs.setPinCode(pin)
                                ms.value = PinScreenState.CODE_CONFIRMED
                            } else {
                                currentScreenState = ms.value
                                ms.value = i
                            }
                        }
                        PinScreenState.ENTER_PASSCODE -> {
                            if (p.value == Prefs.getPinCode()) {
                                ms.value = PinScreenState.CODE_CONFIRMED
                            } else {
                                currentScreenState = ms.value
                                ms.value = i
                            }
                        }
                        else -> {}
                    }
                }
                // Typing during the error display starts a new code with this digit at once and
                // restores the saved state, without waiting for the delayed reset.
                st.value == i -> {
                    p.value = "$digit"
                    ms.value = currentScreenState
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.run {
            // The intent must carry a PinMode under pin_mode, because a missing extra makes this
            // cast throw. The state is set before the layout so the title collector shows the
            // right text from its first value.
            pinMode = intent.getSerializableExtra("pin_mode") as PinMode
            when (pinMode) {
                PinMode.CREATE -> mutableScreenState.value = PinScreenState.CREATE_PASSCODE
                PinMode.CHANGE -> mutableScreenState.value = PinScreenState.CHANGE_PASSCODE
                PinMode.ENTER -> mutableScreenState.value = PinScreenState.ENTER_PASSCODE
            }
        }

        setContentView(R.layout.activity_pin_code)

        // The logo is shown only when the screen height, minus the status bar, is greater than 600
        // dp.
        findViewById<AppCompatImageView>(R.id.logo).setVisibleOrGone(
            screenHeight - statusBarHeight > dpToPx(600)
        )

        findViewById<AppCompatTextView>(R.id.pin_0).setOnClickListener(PinKeypadListener(this, 0))
        findViewById<AppCompatTextView>(R.id.pin_1).setOnClickListener(PinExitKeypadListener(this, 1))
        findViewById<AppCompatTextView>(R.id.pin_2).setOnClickListener(PinResetKeypadListener(this, 1))
        findViewById<AppCompatTextView>(R.id.pin_3).setOnClickListener(PinKeypadListener(this, 2))
        findViewById<AppCompatTextView>(R.id.pin_4).setOnClickListener(PinLogoutClickListener(this, 1))
        findViewById<AppCompatTextView>(R.id.pin_5).setOnClickListener(PinExitKeypadListener(this, 2))
        findViewById<AppCompatTextView>(R.id.pin_6).setOnClickListener(PinResetKeypadListener(this, 2))
        findViewById<AppCompatTextView>(R.id.pin_7).setOnClickListener(PinKeypadListener(this, 3))
        findViewById<AppCompatTextView>(R.id.pin_8).setOnClickListener(PinLogoutClickListener(this, 2))
        findViewById<AppCompatTextView>(R.id.pin_9).setOnClickListener(PinExitKeypadListener(this, 3))

        // Logout and cancel share a slot: logout appears only in ENTER mode, and cancel appears
        // otherwise. Each listener is attached only when its view is visible.
        findViewById<AppCompatTextView>(R.id.logout).setVisibleOrGone(viewModel.pinMode == PinMode.ENTER)
        if (findViewById<AppCompatTextView>(R.id.logout).isVisible)
            findViewById<AppCompatTextView>(R.id.logout).setOnClickListener(PinLogoutClickListener(this, 0))

        findViewById<AppCompatTextView>(R.id.pin_cancel).setVisibleOrGone(!findViewById<AppCompatTextView>(R.id.logout).isVisible)
        if (findViewById<AppCompatTextView>(R.id.pin_cancel).isVisible)
            findViewById<AppCompatTextView>(R.id.pin_cancel).setOnClickListener(PinExitKeypadListener(this, 0))

        // The fingerprint key appears only alongside logout, that is in ENTER mode, and only when
        // biometrics are enabled in Prefs and BIOMETRIC_WEAK authentication is available.
        // Otherwise the erase key takes its place.
        findViewById<AppCompatImageView>(R.id.pin_fp).setVisibleOrGone(
            if (findViewById<AppCompatTextView>(R.id.logout).isVisible) {
                Prefs.isBiometricEnabled() && BiometricManager.from(this)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
            } else false
        )
        if (findViewById<AppCompatImageView>(R.id.pin_fp).isVisible)
            findViewById<AppCompatImageView>(R.id.pin_fp).setOnClickListener(PinResetKeypadListener(this, 0))

        findViewById<AppCompatImageView>(R.id.pin_erase).setVisibleOrGone(!findViewById<AppCompatImageView>(R.id.pin_fp).isVisible)
        if (findViewById<AppCompatImageView>(R.id.pin_erase).isVisible)
            findViewById<AppCompatImageView>(R.id.pin_erase).setOnClickListener(PinKeypadListener(this, 1))

        // Redraws the erase key and dots on every passcode change, and the erase key is disabled
        // while the code is empty. A dot is full when its index is below the code length, so 12
        // fills dots 0 and 1 and leaves 2 and 3 empty.
        lifecycleScope.launchWhenStarted {
            viewModel.passcode.collect {
                findViewById<AppCompatImageView>(R.id.pin_erase).run {
                    isEnabled = it.isNotEmpty()
                    setImageResource(if (it.isNotEmpty()) R.drawable.ic_pin_erase_on else R.drawable.ic_pin_erase_off)
                }
                dotViews.forEachIndexed { index, dotView ->
                    dotView?.state = if (index <= it.length - 1) DotViewState.FULL else DotViewState.EMPTY
                }
            }
        }
        lifecycleScope.launchWhenStarted {
            viewModel.screenState.collect {
                when (it) {
                    PinScreenState.CREATE_PASSCODE -> findViewById<AppCompatTextView>(R.id.pin_title).setText(R.string.l_security_createPasscode)
                    PinScreenState.CREATE_PASSCODE_REPEAT -> findViewById<AppCompatTextView>(R.id.pin_title).setText(R.string.l_security_repeatAccessPasscode)
                    PinScreenState.CHANGE_PASSCODE -> findViewById<AppCompatTextView>(R.id.pin_title).setText(R.string.l_security_enterCurrentPasscode)
                    PinScreenState.ENTER_PASSCODE -> findViewById<AppCompatTextView>(R.id.pin_title).setText(R.string.l_security_enterPasscode)
                    PinScreenState.INVALID_CODE -> {
                        findViewById<AppCompatTextView>(R.id.pin_title).run {
                            setText(R.string.l_security_invalidCode)
                            // REJECT haptics exist from API 30, so older versions fall back to a
                            // long press.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                performHapticFeedback(HapticFeedbackConstants.REJECT)
                            else
                                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        }
                        dotViews.forEach { it?.state = DotViewState.ERROR }
                        // Clear the entered code and restore the previous state after a short delay
                        lifecycleScope.launchWhenCreated {
                            delay(2000)
                            // Skips the reset if a digit press already left INVALID_CODE during
                            // the delay, since the reset would otherwise wipe the new entry.
                            // Clearing the passcode also redraws the dots as empty through the
                            // passcode collector.
                            if (viewModel.screenState.value == PinScreenState.INVALID_CODE)
                                viewModel.run { mutablePasscode.value = ""; mutableScreenState.value = currentScreenState }
                        }
                    }
                    // Reached from a correct entry or a saved new code, so the caller receives
                    // RESULT_OK.
                    PinScreenState.CODE_CONFIRMED -> {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }

        // Plays start to middle in 150 ms, posted so it begins after the first layout pass, then
        // middle to end in 100 ms.
        findViewById<MotionLayout>(R.id.motion_layout).run {
            setTransition(R.id.start, R.id.middle)
            setTransitionDuration(150)
            post { transitionToEnd() }
            setTransitionListener(object : MotionLayout.TransitionListener{
                override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}

                override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}

                override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                    // Without this flag, completing the second transition would start it again.
                    if(!endTransitionShown){
                        endTransitionShown = true
                        setTransition(R.id.middle, R.id.end)
                        setTransitionDuration(100)
                        transitionToEnd()
                    }
                }

                override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}

            })

        }
    }

    /**
     * Authenticates with weak biometrics, and the callbacks run on the main thread through the
     * main executor. A success finishes with RESULT_OK like a correct code. Errors, including
     * cancellation, are only logged, so the keypad stays usable.
     */
    fun showBiometricPrompt(){
        val callback = object: BiometricCallback() {
            override fun onError(errorCode: Int, errString: String) {
                logError("PinActivity", "Can't authenticate, code = $errorCode, $errString", null)
            }

            override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        // BiometricPrompt requires a negative button text when device credentials are not among
        // the allowed authenticators.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString2(R.string.l_security_biometricAuthenticationTitle, null))
            .setNegativeButtonText(getString2(R.string.a_common_cancel, null))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()

        val executor: Executor = ContextCompat.getMainExecutor(this)

        val authenticationCallback = BiometricCallbackWrapper(callback)
        biometricPrompt = BiometricPrompt(this, executor, authenticationCallback)
        biometricPrompt?.authenticate(promptInfo)

    }

    override fun onResume() {
        super.onResume()
        // The prompt opens on each resume while the fingerprint key is visible, so returning to
        // the screen asks again.
        if (findViewById<AppCompatImageView>(R.id.pin_fp).isVisible) showBiometricPrompt()

        // Dispose the previous subscription before replacing it so that repeated resumes do not
        // stack subscribers.
        storageSubscription?.dispose()
        storageSubscription = FileManager.offline.getStorageObservable(FilesHelper.getSortingType())
            .subscribe {
                storageItemCount = it.size
            }
    }

    override fun onBackPressed() {
        // In ENTER mode, finishAffinity also closes the activities below this one that share its
        // affinity, so back cannot reach the screens behind the lock. Other modes go back
        // normally.
        if (viewModel.pinMode == PinMode.ENTER) finishAffinity() else super.onBackPressed()
    }

    override fun onStop() {
        // Cancels a pending biometric prompt and drops the storage subscription opened in
        // onResume.
        biometricPrompt?.cancelAuthentication()
        storageSubscription?.dispose()
        super.onStop()
    }


}
