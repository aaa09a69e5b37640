/*
 * Runs a send-feedback screen that enables sending only when the email field holds a valid address
 * and the message has more than three characters. Sending posts the email and comment through the
 * cloud API on the IO dispatcher. If the reply carries an upload URL, session logs and crash stack
 * traces are zipped into the logs directory, the sources are deleted once the archive is complete,
 * and the archive is POSTed as a multipart form. Files in the logs directory that match the log
 * filter are then deleted. The flow ends on the main thread with a thanks toast and back
 * navigation, an offline toast, or an error report.
 */
package com.evsatro.evsatro.ui.more.about

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.connection.ConnectionManager
import app.ui.listeners.FeedbackMessageFocusListener
import app.ui.listeners.MultiFocusListener
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.AppLog
import com.evsatro.evsatro.tool.CrashReporter
import com.evsatro.evsatro.tool.LogFileFilter
import com.evsatro.evsatro.tool.NetworkException
import com.evsatro.evsatro.tool.StacktraceFileFilter
import com.evsatro.evsatro.tool.ViewUtils
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.utils.addTextChangeListener
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.work.CloudApi
import com.evsatro.cloudikelog.Logger
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.commons.lang.ArrayUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FeedbackFragment : BaseFragment() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    override val stubLayoutRes = R.layout.fragment_feedback
    override val toolbarLayoutRes = R.layout.toolbar_title_back_send

    private var sendButton: View? = null
    override val navStateFlag: Boolean? get() = false

    /**
     * Both flags start false, so the send button stays disabled until each text listener has seen
     * valid input.
     */
    private var emailValid = false
    private var messageValid = false

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.a_about_sendFeedback)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            navigateBackSafely()
        }
        // The button is kept so updateSendButton can toggle it later; while it is null,
        // updateSendButton does nothing.
        sendButton = toolbar.findViewById(R.id.toolbar_send)
        sendButton?.setOnClickListener {
            onSendClicked()
        }
        // Applies the flags as they stand now, so the button starts disabled until both fields are
        // valid.
        updateSendButton()
    }

    override fun onPause() {
        super.onPause()
        ViewUtils.hideKeyboard(activity)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView()
            .findViewById<FontEditText>(R.id.feedback_email)
            .onFocusChangeListener = MultiFocusListener(this, 0)

        requireView()
            .findViewById<FontEditText>(R.id.feedback_message)
            .onFocusChangeListener = FeedbackMessageFocusListener(this)


        requireView()
            .findViewById<FontEditText>(R.id.feedback_email)
            .addTextChangeListener {
                // An empty field does not match the pattern, so sending through the button always
                // needs an email address.
                emailValid = Patterns.EMAIL_ADDRESS.matcher(it).matches()
                updateSendButton()
            }
        requireView()
            .findViewById<FontEditText>(R.id.feedback_message)
            .addTextChangeListener {
                // A length of four or more counts as valid, e.g. "abcd" passes and "abc" does not.
                messageValid = it.length > 3
                updateSendButton()
            }
    }

    private fun updateSendButton() {
        sendButton?.isEnabled = emailValid && messageValid
    }

    /**
     * Reads both fields and shows a wait message, then does all network and file work in a
     * lifecycle coroutine. The validity flags are not checked again here, so the caller must
     * ensure the fields are filled.
     */
    internal fun onSendClicked() {
        ViewUtils.hideKeyboard(activity)
        val comment = view
            ?.findViewById<FontEditText>(R.id.feedback_message)?.text.toString()
        val email = view
            ?.findViewById<FontEditText>(R.id.feedback_email)?.text.toString()
        showMessage(this, R.string.l_common_pleaseWait)
        lifecycleScope.launch {
            try {
                var uploadUrl: String? = null
                // uploadUrl is written inside this IO block and read only inside it, so the UI
                // code after the block never sees it.
                withContext(Dispatchers.IO) {
                    val api = ConnectionManager.getCloudApi()

                    val args = HashMap<String, String?>()
                    // The email key is left out when the field is empty; the comment is always
                    // sent.
                    if (email.isNotEmpty())
                        args["email"] = email
                    args["comment"] = comment
                    // A null reply, or one without url_upload_logs, leaves uploadUrl null. In that
                    // case no logs are packed and the user still gets the success toast.
                    api.requestJson(CloudApi.COMMAND.SEND_FEEDBACK, args, true)?.let { response ->
                        if (response.has("url_upload_logs"))
                            uploadUrl = response.optString("url_upload_logs")
                    }
                    if (uploadUrl != null) {
                        var logFilesAll: Array<File>? = Logger.getSessionLogFiles()
                        // listFiles returns null when the traces directory is missing or
                        // unreadable. ArrayUtils.addAll then returns just the other array, or null
                        // when both are null.
                        val stackTraces = File(CrashReporter.instance?.tracesDir, "").listFiles(StacktraceFileFilter())
                        logFilesAll = ArrayUtils.addAll(logFilesAll, stackTraces) as Array<File>?

                        if (logFilesAll != null && logFilesAll.isNotEmpty()) {
                            val uri = uploadUrl!!
                            // The archive is named after the last path segment of the upload URL,
                            // e.g. a URL ending in /abc123 gives abc123.zip. With no '/',
                            // lastIndexOf gives -1, so the whole URL is used.
                            val filename =
                                uploadUrl!!.substring(uploadUrl!!.lastIndexOf('/') + 1) + ".zip"
                            val zipFile = run {
                                // The file list is collected again here, so files that appear or
                                // vanish since the check above are handled by this second listing.
                                var filesToPack: Array<File>? = Logger.getSessionLogFiles()
                                val tracesToPack = File(CrashReporter.instance?.tracesDir, "").listFiles(StacktraceFileFilter())
                                filesToPack = ArrayUtils.addAll(filesToPack, tracesToPack) as Array<File>?
                                if (filesToPack != null && filesToPack.isNotEmpty()) {
                                    // Pack all logs into one archive; the sources are removed once the archive was written in full
                                    val archive = File(Logger.getLogsDir(), filename)
                                    var zip: ZipOutputStream? = null
                                    var packed = false
                                    try {
                                        zip = ZipOutputStream(BufferedOutputStream(FileOutputStream(archive)))
                                        for (logFile in filesToPack) {
                                            // Each file is read fully into memory. A file that
                                            // cannot be read is skipped without an entry, and
                                            // packing goes on.
                                            val bytes = runCatching { logFile.readBytes() }.getOrNull()
                                            if (bytes != null) {
                                                zip.putNextEntry(ZipEntry(logFile.name))
                                                zip.write(bytes)
                                                zip.closeEntry()
                                            }
                                        }
                                        // This is reached only when every entry was written
                                        // without an IOException.
                                        packed = true
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    } finally {
                                        // The stream is closed first. Sources are deleted and the
                                        // archive returned for upload only when it was written
                                        // and closed in full.
                                        if (zip != null) {
                                            try {
                                                zip.close()
                                            } catch (e: IOException) {
                                                // If closing fails, the archive may be truncated.
                                                // packed is cleared, so the sources are kept and
                                                // null is returned instead of the file.
                                                packed = false
                                                e.printStackTrace()
                                            }
                                            if (packed) {
                                                for (logFile in filesToPack) {
                                                    logFile.delete()
                                                }
                                            }
                                        }
                                    }
                                    // Yields the archive only when it was written and closed in
                                    // full; otherwise the upload below is skipped.
                                    if (packed) archive else null
                                } else {
                                    null
                                }
                            }
                            zipFile?.let {
                                ConnectionManager.getCloudApi()
                                // Sends the archive as a single multipart form part named "log",
                                // with its file name and an application/zip body.
                                val request = Request.Builder().url(uri)
                                    .method("POST", MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart(
                                            "log",
                                            zipFile.name,
                                            zipFile.asRequestBody("application/zip".toMediaTypeOrNull())
                                        ).build())
                                    .build()
                                // An upload failure is only printed. Cleanup and the success toast
                                // still follow, and any sources already deleted during packing are
                                // gone.
                                try {
                                    ApiClient.executeRequest(null, request)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Deletes every file in the logs directory that LogFileFilter
                                // accepts. It runs while holding the AppLog class monitor, so it
                                // cannot interleave with other code synchronized on that class.
                                synchronized(AppLog::class.java) {
                                    val dir = Logger.getLogsDir()
                                    val files = dir?.listFiles(LogFileFilter())
                                    files?.forEach {
                                        it.delete()
                                    }
                                }
                            }
                        }
                    }
                }
                // Throws CancellationException when the coroutine has been cancelled while the IO
                // work ran, so the success steps below are skipped.
                ensureActive()
                hideProgressDialog()
                Toasts.showSuccess(
                    requireActivity(),
                    getString(R.string.l_notification_thanksForFeedback)
                )
                navigateBackSafely()
            } catch (e: NetworkException) {
                hideProgressDialog()
                Toasts.showOfflineError(requireActivity())
                e.printStackTrace()
            } catch (e: Throwable) {
                hideProgressDialog()
                reportError(null, e)
                e.printStackTrace()
            }
        }
    }
}
