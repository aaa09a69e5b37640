/*
 * Drives the Files tab end to end under Robolectric. Each test signs in its own login with a
 * seeded tree through AppHost.filesTab, clicks through the real views and dialogs, and then checks
 * two things: the list on screen, and the user's tree in the backend that startBackend brings up
 * once for the class. The helper live reads the backend side and names reads the home adapter.
 * AppHost.idle follows each click before the next view lookup. AppHost.signOut runs after every
 * test.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.AppHost.action
import com.evsatro.evsatro.AppHost.continueWizard
import com.evsatro.evsatro.AppHost.filesTab
import com.evsatro.evsatro.AppHost.find
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.positive
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.tap
import com.evsatro.evsatro.AppHost.texts
import com.evsatro.evsatro.AppHost.tree
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.files.FilesActionSheet
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.select.CopyToFragment
import com.evsatro.evsatro.ui.files.select.MoveToFragment
import com.evsatro.evsatro.ui.files.select.SelectFilesFragment
import com.evsatro.evsatro.ui.files.utils.isShared
import com.evsatro.evsatro.ui.files.wizard.FilesWizardActionSheet
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** File screen jobs (Files tab) from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FileScreenJobsTest {
    /**
     * Starts the backend once for the whole class; every test then uses a login of its own, such
     * as files_browse or files_mkdir, and reads only that login's tree.
     */
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After fun signOut() = AppHost.signOut()

    /**
     * Gives true only when the path is in the login's tree and its deleted field is false. A
     * missing path yields null, which == true turns into false, so a deleted entry and an absent
     * one both read as not live.
     */
    private fun live(login: String, path: String) = tree(login)[path]?.let { !it.get("deleted").asBoolean } == true

    /**
     * Returns the names in the order the home adapter holds them, which is how the sort test
     * checks order; the !! fails the test when no FilesHomeFragment is found.
     */
    private fun names(nav: Activity) = find<FilesHomeFragment>(nav)!!.adapter.currentList.map { it.name }

    /** Opens the FAB's add sheet and clicks one of its actions. */
    private fun addAction(nav: Activity, id: Int) {
        // The FAB opens FilesAddActionSheet. Idle is called before the sheet is looked up, and
        // again after the action's click so that whatever the action opens can be found next.
        nav.findViewById<View>(R.id.files_fab).performClick()
        AppHost.idle()
        find<FilesAddActionSheet>(nav)!!.requireView().findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /** Types into the latest text dialog and presses its positive button. */
    private fun enter(text: String): AlertDialog {
        // Takes whichever dialog was shown last, so this must be called right after the step that
        // opens the text dialog; the cast fails if that dialog is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.input)!!.text = text
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // Returned so a caller can inspect the dialog after pressing, as the empty-name test does
        // to see that it stayed up.
        return dialog
    }

    @Test
    fun browsingSortsTheListAndOpensAFolderUnderItsBreadcrumbs() {
        // Paths ending in a slash give the folder Docs, which holds inner.txt, next to two files
        // at the root.
        val nav = filesTab("files_browse", "/Docs/", "/Docs/inner.txt", "/big.txt", "/a.txt")
        nav.findViewById<View>(R.id.sort_widget).performClick()
        AppHost.idle()
        (ShadowDialog.getLatestDialog().findViewById<View>(R.id.sortSize).parent as RadioGroup).check(R.id.sortSize)
        AppHost.waitFor { nav.getString(R.string.a_common_size) in AppHost.texts(nav) }
        // After size sort is chosen, files_sorting_type must hold 2.
        assertEquals(2, Prefs.preferences.getInt("files_sorting_type", 0))
        // The expected order keeps the folder Docs first, then big.txt ahead of a.txt.
        AppHost.waitFor { names(nav) == listOf("Docs", "big.txt", "a.txt") }
        tap(row(nav, "Docs"))
        AppHost.waitFor { row(nav, "inner.txt") != null }
        val crumbs = nav.findViewById<RecyclerView>(R.id.folders_widget_recycler_view)
        // Inside Docs, the breadcrumb list holds only the root entry, the l_nav_files label; the
        // folder's own name is looked for among all the screen texts instead.
        assertEquals(listOf(nav.getString(R.string.l_nav_files)), texts(crumbs))
        assertTrue(AppHost.texts(nav).contains("Docs"))
    }

    @Test
    fun creatingAFolderNeedsANameAndMakesItOnTheBackend() {
        val nav = filesTab("files_mkdir", "/a.txt")
        addAction(nav, R.id.action_create_folder)
        // An empty name is submitted first. The dialog must stay showing with the empty-name error
        // in err_text, and only the second entry, Projects, creates the folder.
        val empty = enter("")
        assertTrue(empty.isShowing)
        assertEquals(nav.getString(R.string.l_notification_emptyNameError), empty.findViewById<TextView>(R.id.err_text)!!.text.toString())
        enter("Projects")
        AppHost.waitFor { live("files_mkdir", "/Projects") }
        AppHost.waitFor { row(nav, "Projects") != null }
    }

    @Test
    fun renamingAFileRenamesItOnTheBackend() {
        val nav = filesTab("files_rename", "/old.txt")
        action(nav, "old.txt", R.id.action_rename)
        enter("new.txt")
        // Passes only once the new path is live and the old one is not, both at the same time.
        AppHost.waitFor { live("files_rename", "/new.txt") && !live("files_rename", "/old.txt") }
        AppHost.waitFor { row(nav, "new.txt") != null }
    }

    @Test
    fun deletingOneAndThenManyRemovesThemOnTheBackend() {
        val nav = filesTab("files_delete", "/a.txt", "/b.txt", "/c.txt")
        action(nav, "a.txt", R.id.action_delete)
        // Deleting a single item asks for confirmation, and positive presses the confirming
        // button.
        positive()
        AppHost.waitFor { !live("files_delete", "/a.txt") && row(nav, "a.txt") == null }
        // A long tap starts selection on b.txt and a plain tap adds c.txt, so the dots menu acts
        // on both.
        tap(row(nav, "b.txt"), long = true)
        tap(row(nav, "c.txt"))
        // action_mode_dots opens FilesActionSheet for the selection; its delete needs the same
        // confirmation as the single delete.
        nav.findViewById<View>(R.id.action_mode_dots).performClick()
        AppHost.idle()
        find<FilesActionSheet>(nav)!!.requireView().findViewById<View>(R.id.action_delete).performClick()
        AppHost.idle()
        positive()
        AppHost.waitFor { !live("files_delete", "/b.txt") && !live("files_delete", "/c.txt") }
    }

    @Test
    fun copyingAndMovingPutTheFileIntoTheChosenFolder() {
        val nav = filesTab("files_copy", "/Dest/", "/a.txt", "/b.txt")
        action(nav, "a.txt", R.id.action_copy)
        // The third argument to row limits the lookup to the chooser fragment rather than the home
        // list.
        AppHost.waitFor { row(nav, "Dest", find<CopyToFragment>(nav)) != null }
        tap(row(nav, "Dest", find<CopyToFragment>(nav)))
        find<CopyToFragment>(nav)!!.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        // A copy keeps a.txt live at the root and adds Dest/a.txt, whereas the move below must
        // leave b.txt gone from the root.
        AppHost.waitFor { live("files_copy", "/Dest/a.txt") && live("files_copy", "/a.txt") }
        // The home list must show b.txt again before its action is opened.
        AppHost.waitFor { row(nav, "b.txt") != null }
        action(nav, "b.txt", R.id.action_move)
        AppHost.waitFor { row(nav, "Dest", find<MoveToFragment>(nav)) != null }
        tap(row(nav, "Dest", find<MoveToFragment>(nav)))
        find<MoveToFragment>(nav)!!.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        AppHost.waitFor { live("files_copy", "/Dest/b.txt") && !live("files_copy", "/b.txt") }
    }

    @Test
    fun aPublicLinkIsMadeAndRemoved() {
        val nav = filesTab("files_link", "/a.txt")
        action(nav, "a.txt", R.id.action_create_and_share)
        // public_hash turns non-null once the link is made. The ?. stops a missing field from
        // throwing, and == false rejects both a missing field and a JSON null.
        AppHost.waitFor { tree("files_link")["/a.txt"]!!.get("public_hash")?.isJsonNull == false }
        // Calling single() also asserts that the list holds just a.txt.
        AppHost.waitFor { find<FilesHomeFragment>(nav)!!.adapter.currentList.single().isShared() }
        action(nav, "a.txt", R.id.action_remove_link)
        // Removal is read as public_hash turning back to JSON null; here the field must exist,
        // since isJsonNull is called without ?.
        AppHost.waitFor { tree("files_link")["/a.txt"]!!.get("public_hash").isJsonNull }
    }

    @Test
    fun aFileIsMadeAvailableOfflineAndBack() {
        val nav = filesTab("files_offline", "/a.txt")
        // The same action toggles: its first use must bring the list item to AVAILABLE, the second
        // to UNAVAILABLE.
        action(nav, "a.txt", R.id.action_offline)
        AppHost.waitFor { find<FilesHomeFragment>(nav)!!.adapter.currentList.single().offlineStatus == FileItem.OfflineStatus.AVAILABLE }
        action(nav, "a.txt", R.id.action_offline)
        AppHost.waitFor { find<FilesHomeFragment>(nav)!!.adapter.currentList.single().offlineStatus == FileItem.OfflineStatus.UNAVAILABLE }
    }
    @Test
    fun theWizardShowsOnTheFirstVisitAndContinueClosesItForGood() {
        val nav = AppHost.signInPastOffer("files_wizard")
        // Clicking fragment_files opens the Files tab, where the wizard sheet is expected;
        // continueWizard must close it and set wizard_files_shown in Prefs.
        nav.findViewById<View>(R.id.fragment_files).performClick()
        continueWizard(nav)
        AppHost.waitFor { find<FilesWizardActionSheet>(nav) == null }
        assertTrue(Prefs.preferences.getBoolean("wizard_files_shown", false))
    }

    @Test
    fun anotherAppPicksCloudFilesThroughGetContent() {
        AppHost.freeSpace()
        val photo = jpeg()
        filesTab("files_pick", mapOf("/pick.txt" to "picked text".toByteArray(), "/photo.jpg" to photo))
        // the app in the background when another app asks for a file
        AppHost.background()
        // ACTION_GET_CONTENT for any type with CATEGORY_OPENABLE, aimed explicitly at NavActivity,
        // is the request another app sends for a file.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .setClassName(RuntimeEnvironment.getApplication(), NavActivity::class.java.name)
        val picker = AppHost.start(intent).get()
        AppHost.waitFor { row(picker, "photo.jpg", find<SelectFilesFragment>(picker)) != null }
        val done = find<SelectFilesFragment>(picker)!!.requireView().findViewById<View>(R.id.confirm_btn)
        // Confirm stays disabled until a file is picked; both rows are then tapped so that two
        // items come back.
        assertFalse(done.isEnabled)
        tap(row(picker, "pick.txt", find<SelectFilesFragment>(picker)))
        tap(row(picker, "photo.jpg", find<SelectFilesFragment>(picker)))
        assertTrue(done.isEnabled)
        done.performClick()
        AppHost.waitFor { shadowOf(picker).resultCode == Activity.RESULT_OK }
        // The picks come back in clipData, one uri per file, and each is read back through the
        // content resolver.
        val picked = shadowOf(picker).resultIntent.clipData!!
        val contents = (0 until picked.itemCount).map { i -> picker.contentResolver.openInputStream(picked.getItemAt(i).uri)!!.use { it.readBytes() } }
        // ISO_8859_1 maps every byte to one char, so the JPEG bytes come through the String round
        // trip unchanged; a set is used because the order of the items is not checked.
        assertEquals(setOf("picked text", String(photo, Charsets.ISO_8859_1)), contents.map { String(it, Charsets.ISO_8859_1) }.toSet())
    }
}
