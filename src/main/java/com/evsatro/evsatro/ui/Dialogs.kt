/*
 * Builds and shows the app's alert dialogs: a text or password input dialog, yes/no and OK message
 * dialogs, a dialog wrapping a caller's view, and a non-cancellable progress spinner. Each show
 * method first needs an Activity: without one it returns null, except showOkDialog, which shows
 * the text as a toast instead. Each dialog is built with AlertDialog.Builder and shown before its
 * buttons are fetched, because getButton yields buttons only once the dialog is shown.
 * styleDialogTitle and styleButton then apply the shared title and button colors, fonts and sizes,
 * and clicks and dismissal go to listener objects.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.DialogTitle
import androidx.constraintlayout.widget.ConstraintLayout
import app.callbacks.DialogButtonClickListener
import app.callbacks.DialogClickListener
import app.callbacks.InputDialogConfirmClickListener
import app.callbacks.DialogDismissListener
import app.callbacks.InputDialogDismissListener
import app.callbacks.DialogOptionClickListener
import app.callbacks.EditorDoneListener
import app.callbacks.FileNameInputFilter
import app.callbacks.InputValidationTask
import app.callbacks.NoOpDialogClickListener
import app.callbacks.ClickDispatcher
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ViewUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.tool.getFontTypeface
import com.evsatro.evsatro.ui.utils.addTextChangeListener
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CheckableImageView
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.LoadingDialog
import kotlin.jvm.internal.Ref
import app.ui.shared.MaskedPasswordTransformation

object Dialogs {
    /**
     * Upper bound for the progress dialog width, in dp; it is converted to pixels once, in
     * progressDialogMaxWidth.
     */
    private const val MAX_PROGRESS_DIALOG_WIDTH_DP = 256

    /**
     * Cap on the input length, enforced through InputFilter.LengthFilter together with
     * FileNameInputFilter.
     */
    private const val MAX_FILE_NAME_LENGTH = 255

    /**
     * Passed to DigitsKeyListener, so only these characters can be typed into the password field:
     * ASCII letters, digits, a set of symbols and the space.
     */
    private const val VALID_PASSWORD_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!?@#\$%^&*_-+()[]{}></\\| "

    /**
     * Accented buttons get the accent color and the others get the secondary text color, both
     * resolved against App.instance.themeContext. Font and size come from the given context's
     * resources, and the size is a pixel dimension applied in COMPLEX_UNIT_PX.
     */
    fun styleButton(context: Context, button: Button, isAccented: Boolean) {
        button.setTextColor(
            getColor(
                if (isAccented) {
                    R.color.accent_normal
                } else {
                    R.color.text_secondary
                },
                App.instance.themeContext,
            ),
        )
        button.setTypeface(getFontTypeface(context, context.getString(R.string.font_dialog_btn)))
        button.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.dialog_btn_text_size),
        )
    }

    /**
     * Lazily converted on first use and kept afterwards, so the pixel value reflects the density
     * at that moment.
     */
    private val progressDialogMaxWidth by lazy {
        dpToPx(MAX_PROGRESS_DIALOG_WIDTH_DP)
    }

    /**
     * Untitled dialogs are left alone: a missing title view also yields a null title, so the
     * method returns before any styling.
     */
    fun styleDialogTitle(context: Context, alertDialog: AlertDialog) {
        val alertTitle = alertDialog.findViewById<DialogTitle>(R.id.alertTitle)
        val title = alertTitle?.getText()
        if (title.isNullOrEmpty()) {
            return
        }
        alertTitle?.setTextColor(getColor(R.color.dialog_title, App.instance.themeContext))
        alertTitle?.setTypeface(
            getFontTypeface(context, context.getString(R.string.font_dialog_title)),
        )
        alertTitle?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.dialog_title_text_size),
        )
    }

    /**
     * A null input is ignored; otherwise the keyboard is hidden through the input's window token,
     * with no flags.
     */
    fun hideKeyboard(input: TextInputEditText?) {
        input ?: return
        (input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(input.windowToken, 0)
    }

    /**
     * Returns null when there is no activity or it is finishing, so that no dialog is attached to
     * a window that is going away. Otherwise it returns a LoadingDialog wrapping the shown dialog
     * and its views. In password mode input is limited to VALID_PASSWORD_CHARACTERS, text is
     * masked, and a toggle view is shown; in plain mode the field is a normal text input.
     */
    @Suppress("LongParameterList")
    fun showPasswordDialog(
        activity: Activity?,
        initialValue: String?,
        hint: String?,
        @StringRes titleResId: Int,
        @StringRes okResId: Int,
        @StringRes cancelResId: Int,
        isPasswordDialog: Boolean = false,
        isCancellable: Boolean = false,
        textInputListener: TextResultListener?,
    ): LoadingDialog? {
        activity ?: return null
        if (activity.isFinishing) {
            return null
        }
        val builder = AlertDialog.Builder(activity, R.style.RoundedAlertDialogStyle)
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_password, null)
        val input: TextInputEditText = dialogView.findViewById(R.id.input)
        val errorText: AppCompatTextView = dialogView.findViewById(R.id.err_text)
        val inputLayout: TextInputLayout = dialogView.findViewById(R.id.text_input_layout)
        val progress: ProgressBar = dialogView.findViewById(R.id.spinner)
        val hidePassword: CheckableImageView = dialogView.findViewById(R.id.hide_password)

        hidePassword.setVisibleOrGone(isPasswordDialog)
        input.setHint(hint)
        // The end margin is 25dp only in password mode, when the hide_password view is visible,
        // and 0 otherwise.
        inputLayout.layoutParams =
            (inputLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                marginEnd = if (isPasswordDialog) dpToPx(25) else 0
            }
        if (isPasswordDialog) {
            val keyListener = DigitsKeyListener.getInstance(VALID_PASSWORD_CHARACTERS)
            with(input) {
                setKeyListener(keyListener)
                // setRawInputType changes the keyboard type without replacing the
                // DigitsKeyListener set just above.
                setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                setTransformationMethod(null)
                setTransformationMethod(MaskedPasswordTransformation())
            }
            hidePassword.setOnClickListener(ClickDispatcher(input, 0, hidePassword))
        } else {
            input.setTransformationMethod(null)
            input.inputType = InputType.TYPE_CLASS_TEXT
        }

        // One validation task is shared by the confirm button and the keyboard's editor action, so
        // both routes validate in the same way.
        val inputValidationTask =
            InputValidationTask(
                input,
                isPasswordDialog,
                textInputListener,
                errorText,
            )
        builder.run {
            setTitle(titleResId)
            // This listener only lets the builder create the button; the working handler is
            // attached after show().
            setPositiveButton(okResId, NoOpDialogClickListener())
            setNegativeButton(cancelResId, DialogOptionClickListener(input, 1))
            setCancelable(isCancellable)

            if (!initialValue.isNullOrEmpty()) {
                input.setText(initialValue)
                // Select the part before the dot, or everything if there is none.
                val dotPos = initialValue.indexOf('.')
                if (dotPos >= 0) {
                    input.setSelection(0, dotPos)
                } else {
                    input.selectAll()
                }
            }
            setView(dialogView)
        }

        val dialog = builder.create()
        // Asks for the soft keyboard to be visible when the dialog window takes focus.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        input.requestFocus()
        // Must precede getButton below, which returns buttons only for a shown dialog.
        dialog.show()
        dialog.setOnDismissListener(InputDialogDismissListener(input))
        val buttonPositive: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val buttonNegative: Button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        // Setting the button's own click listener replaces AlertDialog's handler, so the dialog
        // does not close on its own and stays open until the confirm listener acts.
        buttonPositive.setOnClickListener(
            InputDialogConfirmClickListener(
                inputValidationTask,
                isPasswordDialog,
                input,
                dialog,
            ),
        )
        styleDialogTitle(activity, dialog)
        styleButton(activity, buttonPositive, true)
        styleButton(activity, buttonNegative, false)
        // Any edit hides the error text shown by a failed validation.
        input.addTextChangeListener { errorText.setVisibleOrGone(false) }
        // setFilters replaces every filter already on the field with these two.
        input.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_FILE_NAME_LENGTH), FileNameInputFilter()))
        input.setOnEditorActionListener(EditorDoneListener(isPasswordDialog, dialog, inputValidationTask))
        return LoadingDialog(dialog, activity, errorText, input, progress, hidePassword, buttonPositive, buttonNegative)
    }

    /**
     * A button whose resource id is 0 is left out. The positive click listener and the dismiss
     * listener share the destroyed flag and the callback. Returns null when no Activity can be
     * resolved from the context.
     */
    @Suppress("LongParameterList")
    fun showMessageDialog(
        context: Context?,
        message: String?,
        title: String? = null,
        @StringRes yesResId: Int = R.string.a_common_yes,
        @StringRes noResId: Int = R.string.a_common_no,
        onDialogCallback: DialogCallback? = null,
        isCancellable: Boolean = true,
    ): AlertDialog? {
        val activityContext = ViewUtils.getActivityContext(context) as? Activity ?: return null
        val builder = AlertDialog.Builder(activityContext, R.style.RoundedAlertDialogStyle)
        val dialogView = LayoutInflater.from(activityContext).inflate(R.layout.dialog_message, null)
        val messageTextView: TextView = dialogView.findViewById(R.id.text)
        // A single mutable box passed to both listeners below, so a value written by one is seen
        // by the other.
        val destroyed = Ref.BooleanRef()

        builder.setCancelable(isCancellable)
        // With an empty message the layout is never set as the dialog view, so the dialog shows
        // only its title and buttons.
        if (!message.isNullOrEmpty()) {
            messageTextView.text = message
            builder.setView(dialogView)
        }
        // With a title, the message gets the normal vertical body margin; without one it takes the
        // separate no-title top margin.
        val messageMarginTop =
            if (!title.isNullOrEmpty()) {
                builder.setTitle(title)
                activityContext.resources.getDimension(R.dimen.dialog_body_margin_vertical)
            } else {
                activityContext.resources.getDimension(R.dimen.dialog_body_no_title_top_margin)
            }.toInt()
        (messageTextView.layoutParams as LinearLayout.LayoutParams)
            .apply {
                topMargin = messageMarginTop
            }.let {
                messageTextView.layoutParams = it
            }
        builder.apply {
            if (yesResId != 0) {
                setPositiveButton(
                    yesResId,
                    DialogClickListener(destroyed, onDialogCallback, 0),
                )
            }
            if (noResId != 0) {
                setNegativeButton(noResId, DialogButtonClickListener(onDialogCallback, 0))
            }
            setOnDismissListener(DialogDismissListener(destroyed, onDialogCallback, 0))
        }

        val dialog = builder.create()
        dialog.show()
        styleDialogTitle(activityContext, dialog)
        val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        styleButton(activityContext, okButton, true)
        val noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        styleButton(activityContext, noButton, true)
        return dialog
    }

    /**
     * When the context resolves to no Activity, the message, or the title if the message is null,
     * is shown as a short toast and null is returned.
     */
    fun showOkDialog(
        context: Context,
        message: String?,
        title: String? = null,
        @StringRes okResId: Int = R.string.a_common_ok,
        callback: (() -> Unit)? = null,
    ): AlertDialog? {
        val activityContext = ViewUtils.getActivityContext(context) ?: return null
        if (activityContext !is Activity) {
            // Without an activity the text is shown as a toast.
            (message ?: title)?.let {
                Toast.makeText(appContext, it, Toast.LENGTH_SHORT).show()
            }
            return null
        }
        val builder = AlertDialog.Builder(activityContext, R.style.RoundedAlertDialogStyle)
        val dialogView =
            LayoutInflater
                .from(activityContext)
                .inflate(R.layout.dialog_message, null)
        val messageTextView: TextView = dialogView.findViewById(R.id.text)

        // An empty message returns null with no dialog, even when a title is given.
        if (message.isNullOrEmpty()) {
            return null
        }
        messageTextView.text = message
        builder.setView(dialogView)
        val messageMarginTop =
            if (!title.isNullOrEmpty()) {
                builder.setTitle(title)
                activityContext.resources.getDimension(R.dimen.dialog_body_margin_vertical)
            } else {
                activityContext.resources.getDimension(R.dimen.dialog_body_no_title_top_margin)
            }.toInt()
        (messageTextView.layoutParams as LinearLayout.LayoutParams)
            .apply {
                topMargin = messageMarginTop
            }.let {
                messageTextView.layoutParams = it
            }
        // The dialog has a single positive button, and its listener receives the optional
        // callback.
        builder.setPositiveButton(okResId, DialogOptionClickListener(callback, 0))

        val dialog = builder.create()
        dialog.show()

        styleDialogTitle(activityContext, dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).also {
            styleButton(activityContext, it, true)
        }
        return dialog
    }

    /**
     * Sets no buttons, so both getButton calls below refer to buttons that were never added. The
     * dialog is cancellable, and its dismiss listener gets a fresh flag and no callback.
     */
    fun showViewDialog(
        context: Context,
        contentView: View?,
        title: String?,
    ): AlertDialog? {
        val activityContext = ViewUtils.getActivityContext(context)
        return (activityContext as? Activity)?.let {
            val builder = AlertDialog.Builder(it, R.style.RoundedAlertDialogStyle)
            val content = FrameLayout(it)
            val destroyed = Ref.BooleanRef()
            if (!title.isNullOrEmpty()) {
                builder.setTitle(title)
            }
            // A given view is wrapped in a FrameLayout with a 15dp bottom margin; with no view the
            // dialog carries only its title.
            contentView?.also { view ->
                content.addView(view)
                builder.setView(content)
                (view.layoutParams as FrameLayout.LayoutParams)
                    .apply { bottomMargin = dpToPx(15) }
                    .let {
                        view.layoutParams = it
                    }
            }
            builder.setCancelable(true)
                .setOnDismissListener(DialogDismissListener(destroyed, null, 1))
            val dialog = builder.create()
            dialog.show()
            styleDialogTitle(it, dialog)
            val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            styleButton(it, okButton, true)
            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            styleButton(it, cancelButton, true)
            return@let dialog
        }
    }

    /**
     * Shows a non-cancellable spinner, resolves its width after measuring, and stores the dialog
     * in App.instance.progressDialog, replacing any earlier reference there.
     */
    fun showProgressDialog(
        context: Context?,
        title: String?,
        indeterminate: Boolean,
    ): AlertDialog? {
        val activityContext = ViewUtils.getActivityContext(context)
        return (activityContext as? Activity)?.let {
            val builder = AlertDialog.Builder(it, R.style.ProgressAlertDialogStyle)
            val dialogView = LayoutInflater.from(it).inflate(R.layout.dialog_progress, null)
            dialogView.findViewById<CircularProgressBar>(R.id.dialog_progress_bar).run {
                isIndeterminate = indeterminate
            }
            dialogView.findViewById<AppCompatTextView>(R.id.dialog_progress_text).run {
                text = title
            }
            // The label is hidden when the title is null or empty, so only the spinner shows.
            dialogView.findViewById<AppCompatTextView>(R.id.dialog_progress_text).setVisibleOrGone(
                !dialogView.findViewById<AppCompatTextView>(R.id.dialog_progress_text).text.isNullOrEmpty(),
            )

            builder.setView(dialogView)
            builder.setCancelable(false)

            val dialog = builder.create()
            var dialogSizeX: Int
            dialog.show()
            // Measured with no constraints after show(), which gives the content's natural width.
            dialogView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val maxWidth = progressDialogMaxWidth
            val realDialogSizeX = dialogView.measuredWidth + dpToPx(60)
            // The content width plus 60dp, capped at the maximum. At 2 px per dp the cap is 512: a
            // 300px content gives 420, and a 500px content gives 560, capped to 512.
            dialogSizeX =
                if (maxWidth > realDialogSizeX) {
                    realDialogSizeX
                } else {
                    maxWidth
                }
            dialog.window!!.setLayout(dialogSizeX, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window!!.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            )
            // Keeping the dialog in App.instance lets code elsewhere reach it later.
            App.instance.progressDialog = dialog
            return@let App.instance.progressDialog
        }
    }

    /**
     * A functional interface, so callers can pass a lambda that receives the entered text.
     */
    fun interface TextResultListener {
        fun onTextEntered(text: String)
    }

    /**
     * The positive button was clicked, or the dialog was dismissed without it.
     */
    interface DialogCallback {
        fun onPositiveClick()

        fun onDismissed()
    }

    interface ConfirmCallback {
        fun onStart()

        fun onStop()

        fun onFailure()

        fun onPositive()

        fun onNeutral()

        fun onNegative()
    }
}
