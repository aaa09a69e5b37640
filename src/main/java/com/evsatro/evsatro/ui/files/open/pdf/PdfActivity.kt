/*
 * Displays a PDF received through a VIEW intent as a vertical list of pages. The intent's data
 * becomes a File, and if that file exists, a PdfEngine tied to the lifecycle scope drives a
 * PdfPageAdapter in the RecyclerView. Engine errors hide the list and show a message.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.utils.wrapWithLocale
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.android.synthetic.main.fragment_pdf_viewer.*
import runtime.AppRuntime
import ui.pdf.PdfScrollListener
import utils.uriToFile
import java.io.File

class PdfActivity : ActivityBase() {

    private var file: File? = null
    override val isPinCheckEnabled = false
    lateinit var adapter: PdfPageAdapter
    /**
     * A value of -1 means no saved position; only values above 0 cause a scroll in onCreate.
     */
    var scrollPosition = -1

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(newBase.wrapWithLocale())
        }
    }

    override fun onBackPressed() {
        // Back closes this activity and every activity below it in the same task, not only this
        // screen.
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_pdf_viewer)
        if (intent != null && intent.action == Intent.ACTION_VIEW) {
            try {
                // A failed conversion is logged and leaves file null, so no pages are set up.
                file = intent.data?.uriToFile()
            } catch (e: Exception) {
                logError("PdfActivity", "Parse uri error", e)
            }
        }
        file?.let {
            if (it.exists()) {
                val engine = PdfEngine(it, lifecycleScope).apply {
                    errors.observe(this@PdfActivity) { _: Throwable ->
                        error_msg.setVisibleOrGone(true)
                        zoom_rv.setVisibleOrGone(false)
                    }
                }
                adapter = PdfPageAdapter(engine)
                zoom_rv.addOnScrollListener(PdfScrollListener(this))
                zoom_rv.layoutManager = LinearLayoutManager(this)
                zoom_rv.adapter = adapter
                if (scrollPosition > 0) zoom_rv.scrollToPosition(scrollPosition)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppRuntime.onActivityResumed(this)
    }

}
