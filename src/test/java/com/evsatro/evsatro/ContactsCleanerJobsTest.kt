package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.provider.ContactsContract
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikecontacts.TestContactsProvider
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Contacts and cleaner jobs from the start, against the backend stand-in and the device's test providers. */
@RunWith(RobolectricTestRunner::class)
class ContactsCleanerJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = AppHost.backend!!.store

    /** The device's contacts provider, and contacts permissions granted. */
    @Before
    fun device() {
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    /** Signs in and opens a tab with its bottom navigation item. */
    private fun openTab(login: String, tab: Int): Activity {
        val nav = AppHost.signIn(login)
        nav.findViewById<View>(tab).performClick()
        AppHost.idle()
        return nav
    }

    private fun addContact(name: String, phone: String, accountType: String? = null): Long {
        val raw = ContentValues().apply {
            put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
            put(ContactsContract.RawContacts.ACCOUNT_NAME, accountType?.let { "me" })
        }
        val id = app.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw)!!.lastPathSegment!!.toLong()
        for ((mime, value) in listOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to name,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to phone)) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, id)
                put(ContactsContract.Data.MIMETYPE, mime)
                put(ContactsContract.Data.DATA1, value)
            })
        }
        return id
    }

    /** Full names of the cards in the user's books on the stand-in, "-" marking a deleted one, sorted. */
    private fun bookCards(login: String): List<String> {
        val user = store.userByLogin(login).get("id").asString
        return store.table("contact_books").filterKeys { it.startsWith("$user/") }.values
            .flatMap { it.getAsJsonObject("cards").entrySet() }.map { it.value.asJsonObject }
            .map { (if (it.has("deleted") && !it.get("deleted").isJsonNull) "-" else "") + it.getAsJsonObject("card").get("full_name").asString }
            .sorted()
    }

    /** Display names of the device's contacts, sorted. */
    private fun deviceNames(): List<String> =
        app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("data1"), "mimetype = ?",
            arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }.sorted()

    private fun deleteContact(rawId: Long) {
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", arrayOf(rawId.toString()))
        app.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = ?", arrayOf(rawId.toString()))
    }

    /** Clicks the first row of the screen's list once it is shown. */
    private fun clickFirstRow(nav: Activity) {
        AppHost.waitFor { nav.findViewById<RecyclerView>(R.id.contacts_rv)?.findViewById<View>(R.id.contentView) != null }
        nav.findViewById<RecyclerView>(R.id.contacts_rv).findViewById<View>(R.id.contentView).performClick()
        AppHost.idle()
    }

    @Test
    fun restoreFromABackupWritesItsContactsBack() {
        val ann = addContact("Ann Lee", "+100")
        val nav = openTab("contacts-d3", R.id.fragment_contacts)
        nav.findViewById<View>(R.id.backup_btn).performClick()
        AppHost.waitFor(60) { bookCards("contacts-d3") == listOf("Ann Lee") }
        deleteContact(ann)
        nav.findViewById<View>(R.id.layout_backup_restore).performClick()
        clickFirstRow(nav)
        nav.findViewById<View>(R.id.restore_btn).performClick()
        AppHost.waitFor(60) { deviceNames() == listOf("Ann Lee") }
    }

    @Test
    fun automaticBackupIsScheduledAtTheChosenFrequency() {
        val nav = openTab("contacts-d2", R.id.fragment_contacts)
        nav.findViewById<View>(R.id.layout_backup_frequency).performClick()
        AppHost.idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.freq_recycler_view)
        AppHost.waitFor { list.findViewHolderForAdapterPosition(BackupFrequency.WEEKLY.ordinal) != null }
        list.findViewHolderForAdapterPosition(BackupFrequency.WEEKLY.ordinal)!!.itemView.performClick()
        AppHost.idle()
        assertEquals(BackupFrequency.WEEKLY, ContactManager.plannedBackupProcessor.getBackupFrequency())
    }
}
