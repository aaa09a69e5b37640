/*
 * Tests the app's own viewers reached from the Files tab or from another app: the PDF viewer and
 * the photo and video preview. It also declares two Robolectric shadows that render PdfRenderer
 * pages with PDFBox. The PdfRenderer constructor loads the whole document into
 * ShadowPdfRenderer.doc. openPage builds a Page by reflection, and the Page shadow's constructor
 * reads that doc back from the renderer's shadow, so both shadows must be active together, as each
 * PDF test's @Config lists them. render draws a page into the app's bitmap, and the tests check
 * that the first page comes out red.
 */
package com.evsatro.evsatro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.files.media.FullScreenPhotoAdapter
import com.evsatro.evsatro.AppHost.filesTab
import com.evsatro.evsatro.AppHost.find
import com.evsatro.evsatro.AppHost.freeSpace
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.AppHost.tap
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.evsatro.evsatro.ui.files.open.pdf.PdfActivity
import com.evsatro.evsatro.ui.files.open.pdf.PdfFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.telkomsigma.mobilecloudbisnis.R
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Opening a file in the app itself: the PDF viewer and the media preview, from the Files tab. */
@RunWith(RobolectricTestRunner::class)
class FilePreviewJobsTest {
    companion object {
        /**
         * Starts the backend once for the class.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * Signs out after each test.
     */
    @After fun signOut() = AppHost.signOut()

    /** A PDF of two 200x300 pages, the first filled red. */
    private fun pdf(): ByteArray = PDDocument().use { doc ->
        repeat(2) { doc.addPage(PDPage(PDRectangle(200f, 300f))) }
        // Fills a rectangle covering all of page 0 (200 x 300 points) in red; page 1 stays blank.
        PDPageContentStream(doc, doc.getPage(0)).use { it.setNonStrokingColor(java.awt.Color.RED); it.addRect(0f, 0f, 200f, 300f); it.fill() }
        // Saves the document into memory, so it can be uploaded or written as bytes.
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
    fun aTappedPdfIsDownloadedAndItsPagesShownInTheViewer() {
        freeSpace()
        // Seeds "/book.pdf" with the generated PDF bytes rather than its path.
        val nav = filesTab("files_pdf", mapOf("/book.pdf" to pdf()))
        tap(row(nav, "book.pdf"))
        AppHost.waitFor(30) { find<PdfFragment>(nav)?.view != null }
        assertPagesShown(find<PdfFragment>(nav)!!.requireView().findViewById(R.id.zoom_rv))
        // The toolbar's back leaves the viewer for the list, and the viewer does not open again.
        nav.findViewById<View>(R.id.toolbar_back).performClick()
        AppHost.frames { shown(nav) is FilesHomeFragment }
        // The sleep and idle give any delayed reopening of the viewer time to run; the assert then
        // shows the list is still on top.
        Thread.sleep(500); AppHost.idle()
        assertTrue(shown(nav) is FilesHomeFragment)
    }

    /** The viewer's page list holds pdf()'s two pages, the first shown red. */
    private fun assertPagesShown(pages: RecyclerView) {
        // Two adapter items, one for each page of pdf().
        assertEquals(2, pages.adapter!!.itemCount)
        var page: Bitmap? = null
        // Polls because the first page's bitmap can be set on its ImageView after the adapter
        // already counts the pages.
        AppHost.waitFor { page = ((pages.getChildAt(0) as? ImageView)?.drawable as? BitmapDrawable)?.bitmap; page != null }
        // Page 0 is red throughout, so the centre pixel is red whatever the scale.
        assertEquals(Color.RED, page!!.getPixel(page!!.width / 2, page!!.height / 2))
    }

    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
    fun aPdfViewedFromAnotherAppOpensInTheViewer() {
        // another app's document, served as the system picker's are
        Robolectric.setupContentProvider(FileUploadJobsTest.PickedDocuments::class.java, FileUploadJobsTest.DOCS)
        // Written under the name used as the document id in the URI below.
        File(RuntimeEnvironment.getApplication().filesDir, "book.pdf").writeBytes(pdf())
        val uri = DocumentsContract.buildDocumentUri(FileUploadJobsTest.DOCS, "book.pdf")
        // An ACTION_VIEW of a PDF must start PdfActivity directly.
        val viewer = AppHost.start(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")).get()
        assertEquals(PdfActivity::class.java, viewer.javaClass)
        assertPagesShown(viewer.findViewById(R.id.zoom_rv))
    }

    @Test
    fun aTappedPhotoOpensTheMediaPreviewWhereAVideoStreamsFromTheBackend() {
        // Three files, of which only the photo and the clip belong in the media pager; the note is
        // left out.
        val nav = filesTab("files_media", mapOf("/photo.jpg" to jpeg(), "/clip.mp4" to "a video".toByteArray(), "/note.txt" to "a note".toByteArray()))
        tap(row(nav, "photo.jpg"))
        // Waits for the preview to be on the tapped photo and to have its view, since either can
        // come first.
        AppHost.waitFor { find<FilesMediaFragment>(nav)?.currentFileItem?.name == "photo.jpg" && find<FilesMediaFragment>(nav)!!.view != null }
        val preview = find<FilesMediaFragment>(nav)!!.requireView()
        AppHost.waitFor { preview.findViewById<ViewPager2>(R.id.view_pager2).adapter?.itemCount == 2 }
        // The count field shows the current file's name.
        assertEquals("photo.jpg", preview.findViewById<TextView>(R.id.count).text.toString())
        val pager = preview.findViewById<ViewPager2>(R.id.view_pager2)
        // The clip's index is looked up in the adapter's list, not assumed.
        val clip = (pager.adapter as FullScreenPhotoAdapter).currentList.indexOfFirst { it.name == "clip.mp4" }
        // false skips the scroll animation, so the page switches at once.
        pager.setCurrentItem(clip, false)
        var player: PlayerView? = null
        // Pager pages are tagged "View" + index, e.g. "View1" if the clip is second; the wait ends
        // once its player has a media item.
        AppHost.waitFor { player = pager.findViewWithTag<View>("View$clip")?.findViewById(R.id.player_view); player?.player?.currentMediaItem != null }
        // The player's media URI is an HTTP URL that streams the file from the backend.
        val stream = URL(player!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()).openConnection() as HttpURLConnection
        stream.setRequestProperty("Range", "bytes=2-")
        // "a video" from byte 2 on is "video", so the stream honours the Range request.
        assertEquals("video", stream.inputStream.use { String(it.readBytes()) })
        (nav as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        AppHost.frames { shown(nav) is FilesHomeFragment }
    }
}

/** PdfRenderer over PDFBox: Robolectric has no shadow for it, and the platform's renderer (pdfium) is native. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * The renderer being shadowed; openPage passes it to the Page constructor.
     */
    @RealObject lateinit var real: PdfRenderer
    /**
     * Set only by the constructor; ShadowPdfPage reads it through Shadow.extract.
     */
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Reads the whole descriptor into memory; AutoCloseInputStream closes the descriptor with
        // the stream.
        doc = Loader.loadPDF(ParcelFileDescriptor.AutoCloseInputStream(input).use { it.readBytes() })
    }

    @Implementation protected fun getPageCount(): Int = doc.numberOfPages

    /**
     * Page's constructor is not public, so it is called by reflection with the renderer and index;
     * that runs ShadowPdfPage's constructor.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    /**
     * Closes the PDFBox document, which pages opened from this renderer also use.
     */
    @Implementation protected fun close() = doc.close()
}

/** A page of ShadowPdfRenderer's document: its size in points, rendered to fill the bitmap as the platform does. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    /**
     * The renderer's document, shared, not copied.
     */
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        // Needs the renderer's shadow constructor to have run first, or doc is unset.
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation protected fun getIndex(): Int = index

    /**
     * Size in points, cut to Int: the 200 x 300 pages of pdf() give 200 and 300.
     */
    @Implementation protected fun getWidth(): Int = doc.getPage(index).mediaBox.width.toInt()

    @Implementation protected fun getHeight(): Int = doc.getPage(index).mediaBox.height.toInt()

    @Implementation
    protected fun render(bitmap: Bitmap, clip: android.graphics.Rect?, transform: android.graphics.Matrix?, mode: Int) {
        // Scales by bitmap width over page width, e.g. a 400-pixel bitmap on a 200-point page
        // renders at 2.0.
        val image = PDFRenderer(doc).renderImage(index, bitmap.width / doc.getPage(index).mediaBox.width)
        val scaled = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        // Redraws the image at the bitmap's exact size, stretching it if the aspect ratios differ;
        // clip, transform and mode are not used.
        scaled.createGraphics().apply { drawImage(image, 0, 0, bitmap.width, bitmap.height, null); dispose() }
        val pixels = scaled.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
        // ARGB ints in rows with a stride of bitmap.width, copied over the whole bitmap.
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    /**
     * Nothing to free here; the document belongs to the renderer.
     */
    @Implementation protected fun close() {}
}
