/*
 * Runs contacts backup features through the app's screens, against the backend started for the
 * class and a test contacts provider. Before each test, device() registers the provider and grants
 * contacts permissions. Each test then signs in with its own login through openTab and signs out
 * afterwards. Two tests share backUpDeleteAndRestore and then poll the provider until the restore
 * shows. The third picks backup frequencies in the dialog and checks both the scheduler and the
 * label on the contacts home.
 */
package com.evsatro.evsatro

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contacts.util.frequencyLabel
import com.evsatro.cloudikecontacts.TestContactsProvider
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.evsatro.AppHost.addContact
import com.evsatro.evsatro.AppHost.bookCards
import com.evsatro.evsatro.AppHost.clickFirstRow
import com.evsatro.evsatro.AppHost.deleteContact
import com.evsatro.evsatro.AppHost.deviceNames
import com.evsatro.evsatro.AppHost.openTab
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

    /** The device's contacts provider, and contacts permissions granted. */
    @Before
    fun device() {
        // This runs before every test, so the app's contacts reads and writes go to
        // TestContactsProvider under the standard contacts authority.
        Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }

    @Test
    fun restoreFromABackupWritesItsContactsBack() {
        // addContact returns the raw contact id, which the helper later uses to delete Ann from
        // the device.
        backUpDeleteAndRestore("contacts-d3", addContact("Ann Lee", "+100"))
        AppHost.waitFor(60) { deviceNames() == listOf("Ann Lee") }
    }

    /** Backs Ann Lee (the device's raw contact [ann]) up by tap, deletes her from the device, and restores her by taps. */
    private fun backUpDeleteAndRestore(login: String, ann: Long) {
        // Each test signs in with a different login, so backups on the shared backend stay apart
        // between tests.
        val nav = openTab(login, R.id.fragment_contacts)
        nav.findViewById<View>(R.id.backup_btn).performClick()
        // The deletion waits until the backend's book holds Ann. Otherwise it could race the
        // backup.
        AppHost.waitFor(60) { bookCards(login) == listOf("Ann Lee") }
        deleteContact(ann)
        nav.findViewById<View>(R.id.layout_backup_restore).performClick()
        // Picks the first row of the backup list that the restore layout opens.
        clickFirstRow(nav)
        nav.findViewById<View>(R.id.restore_btn).performClick()
    }

    @Test
    fun restoredSecondPhoneWithoutPrimaryDoesNotBecomePrimary() {
        val ann = addContact("Ann Lee", "+100")
        // Marks the existing +100 phone row as primary. data1 is the column that holds the number
        // for phone rows.
        app.contentResolver.update(ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(Phone.IS_PRIMARY, 1) }, "data1 = ?", arrayOf("+100"))
        // Adds a second phone, +200, without setting IS_PRIMARY.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, ann); put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE); put(Phone.NUMBER, "+200")
        })
        backUpDeleteAndRestore("contacts-d7", ann)
        // Maps every phone row's number to its IS_PRIMARY value. Rows with the same number would
        // collapse into one entry.
        fun primaries() = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(Phone.NUMBER, Phone.IS_PRIMARY), "mimetype = ?",
            arrayOf(Phone.CONTENT_ITEM_TYPE), null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toMap() }
        // Restore is asynchronous, so both phone rows must exist again before their flags are
        // compared.
        AppHost.waitFor(60) { primaries().size == 2 }
        // the backup's second phone has no "primary" key: it must not take the first one's flag
        assertEquals(mapOf("+100" to 1, "+200" to 0), primaries())
    }

    @Test
    fun automaticBackupIsScheduledAtTheChosenFrequencyShownOnTheHome() {
        val nav = openTab("contacts-d2", R.id.fragment_contacts)
        // WEEKLY comes second, so it replaces a frequency that has already been chosen in the same
        // session.
        for (frequency in listOf(BackupFrequency.MONTHLY, BackupFrequency.WEEKLY)) {
            nav.findViewById<View>(R.id.layout_backup_frequency).performClick()
            // Idling lets the frequency dialog appear before getLatestDialog reads it.
            AppHost.idle()
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.freq_recycler_view)
            // The enum's ordinal is used as the adapter position, so the dialog must list the
            // frequencies in BackupFrequency's declaration order.
            AppHost.waitFor { list.findViewHolderForAdapterPosition(frequency.ordinal) != null }
            list.findViewHolderForAdapterPosition(frequency.ordinal)!!.itemView.performClick()
            AppHost.idle()
            // Each choice must reach both the backup scheduler and the status text on the contacts
            // home.
            assertEquals(frequency, ContactManager.plannedBackupProcessor.getBackupFrequency())
            assertEquals(frequency.frequencyLabel(nav as FragmentActivity), nav.findViewById<TextView>(R.id.backup_frequency_status).text.toString())
        }
    }
}
