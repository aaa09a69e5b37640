/*
 * Runs the contact library's backup, restore, recover and black-list jobs end to end under
 * Robolectric, against a BackendServer shared by the whole class. Before each test, setUp grants
 * contacts permissions, reports a validated internet connection, registers TestContactsProvider,
 * resets the library's static flags and starts it with a fresh user and device id, so each test's
 * book sits under its own owner + "/" + deviceId key. Each test seeds contacts with addContact,
 * runs a job, waits for its Succeeded or Failed state through end, and then compares sorted
 * strings from deviceContacts and bookCards.
 */
package com.evsatro.cloudikecontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor;
import com.evsatro.cloudikecontacts.core.data.dto.BookItem;
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem;
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor;
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import io.reactivex.Observable;

/**
 * The contact jobs against the backend stand-in, with the device's contacts in TestContactsProvider:
 * backup makes a book of the device contacts, restore writes a book back, recover brings back the
 * deleted ones, and the black list keeps disabled accounts out of the backup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactJobsTest {

    /** One server for the class: the library builds its REST client once, on the first base URL. */
    private static BackendServer server;

    private ContentResolver resolver;
    /**
     * The user the session token maps to on the server; it is the first half of the book's key in
     * the "contact_books" table.
     */
    private String owner;
    /**
     * Suffixed with nanoTime, so each test writes a separate book even though the server and its
     * store outlive the test.
     */
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        // Started only on the first test; the static field keeps the same server and base URL for
        // every later test in the class.
        if (server == null) server = new BackendServer().start();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start granted; backupWithoutContactsPermissionFails takes READ_CONTACTS
        // away again after this.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet and validated capabilities that a connected device
        // reports, so the jobs see a working connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Registered under ContactsContract.AUTHORITY, so every resolver call on a
        // ContactsContract uri in this test reaches TestContactsProvider.
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = app.getContentResolver();

        // The library keeps itself as a process-wide singleton; each test starts it anew.
        for (String flag : new String[]{"isInitialized", "isPreparedToWork"}) {
            // The flags are static booleans, so setBoolean takes a null target; if either field is
            // missing, getDeclaredField throws and setUp fails.
            Field f = ContactManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // A new session name on each run gives a new server user, so no book from an earlier test
        // is visible.
        String token = server.store.createSession("contacts-" + System.nanoTime());
        owner = server.store.userForToken(token);
        deviceId = "device-" + System.nanoTime();
        // Called after the flag reset and before prepareToWork, which receives the base URL with a
        // trailing slash, the token, the owner and the per-test device id.
        ContactManager.initInstance(app, ContactManager.CompetitionMode.STANDALONE, "none.competitor", false, true);
        ContactManager.prepareToWork(server.getBaseUrl() + "/", token, owner, "test-agent", deviceId, null, null, null);
    }

    /**
     * Writes a raw contact plus one name row and one mobile phone row. A null account type also
     * leaves the account name null, so the contact is a local one; any other type gets account
     * name "me". Returns the raw contact id.
     */
    private long addContact(String name, String phone, String accountType) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountType == null ? null : "me");
        // TestContactsProvider returns the insert uri with the new row id appended; that id
        // becomes RAW_CONTACT_ID on both data rows below.
        long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues n = new ContentValues();
        n.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        n.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        n.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, n);
        ContentValues p = new ContentValues();
        p.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        p.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        p.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        p.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, p);
        return id;
    }

    private void deleteContact(long rawId) {
        // Removes the raw_contacts row itself, so the contact drops out of deviceContacts and out
        // of the next backup.
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[]{String.valueOf(rawId)});
    }

    /** Display names and numbers of the device's contacts, sorted. */
    private List<String> deviceContacts() {
        // For each raw contact with deleted = 0, this builds "name phone" from its data rows, for
        // example "Ann Lee +100". A missing row shows as "null". Sorting makes the result
        // independent of insert order.
        List<String> out = new ArrayList<>();
        Uri data = ContactsContract.Data.CONTENT_URI;
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "deleted = 0", null, null)) {
            while (raw.moveToNext()) {
                String id = raw.getString(0);
                String name = null, phone = null;
                try (Cursor c = resolver.query(data, new String[]{"mimetype", "data1"}, "raw_contact_id = ?", new String[]{id}, null)) {
                    while (c.moveToNext()) {
                        // Every mimetype other than phone is taken as the name. If there are
                        // several rows, the last one read wins.
                        if (c.getString(0).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) phone = c.getString(1);
                        else name = c.getString(1);
                    }
                }
                out.add(name + " " + phone);
            }
        }
        Collections.sort(out);
        return out;
    }

    /** Full names of the book's cards on the stand-in, "-" marking a deleted one, sorted. */
    private List<String> bookCards() {
        // Reads the book straight from the server store under owner/deviceId. If there is no book,
        // get returns null and the next getAsJsonObject call throws.
        JsonObject book = server.store.table("contact_books").get(owner + "/" + deviceId);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : book.getAsJsonObject("cards").entrySet()) {
            JsonObject v = e.getValue().getAsJsonObject();
            // A card whose "deleted" is present and not JSON null gets a "-" prefix. Because "-"
            // sorts before letters, "-Bob Ray" comes before "Ann Lee".
            out.add((v.has("deleted") && !v.get("deleted").isJsonNull() ? "-" : "") + v.getAsJsonObject("card").get("full_name").getAsString());
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Returns the first state that is the given success singleton (compared by identity) or any
     * state whose class is named "Failed", so the helper works for all three processors. If
     * neither arrives within 90 s, blockingFirst throws the timeout error.
     */
    private static <T> T end(Observable<T> states, Object succeeded) {
        return states.filter(s -> s == succeeded || s.getClass().getSimpleName().equals("Failed"))
                .timeout(90, TimeUnit.SECONDS).blockingFirst();
    }

    private void backup() throws InterruptedException {
        // A failed backup makes assertSame below fail; the Failed state is returned to the caller
        // only by direct calls to end.
        ContactManager.getBackupProcessor().backupNow();
        assertSame(BackupProcessor.BackupState.Succeeded.INSTANCE,
                end(ContactManager.getBackupProcessor().getBackupStateObservable(), BackupProcessor.BackupState.Succeeded.INSTANCE));
        // After reporting success the backup still moves its update file aside ("backup" -> "backup.last").
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "backup");
        // Polls up to 500 × 10 ms = 5 s for the directory to go away; if it is still there after
        // that, the test continues anyway.
        for (int i = 0; i < 500 && dir.exists(); i++) Thread.sleep(10);
    }

    @Test
    public void backupMakesABookOfTheDeviceContacts() throws Exception {
        // One local contact and one account contact; the book is expected to hold both.
        addContact("Ann Lee", "+100", null);
        addContact("Bob Ray", "+200", "com.google");

        backup();

        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), bookCards());
        // getBooks lists the server's books; this user has exactly one, named by the device id and
        // counting both cards.
        List<BookItem> books = ContactManager.getRestoreProcessor().getBooks().blockingGet();
        assertEquals(1, books.size());
        assertEquals(deviceId, books.get(0).getId());
        assertEquals(2, books.get(0).getCardsTotal());
    }

    @Test
    public void restoreWritesTheBookBackToTheDevice() throws Exception {
        long ann = addContact("Ann Lee", "+100", null);
        long bob = addContact("Bob Ray", "+200", null);
        ContentValues gym = new ContentValues();
        gym.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        gym.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Gym");
        // Turns Bob's phone row, found by raw id and number, into a custom type labelled "Gym"
        // before the backup, so the book carries the label.
        resolver.update(ContactsContract.Data.CONTENT_URI, gym, "raw_contact_id = ? AND data1 = ?", new String[]{String.valueOf(bob), "+200"});
        backup();
        // Both contacts are removed, so every row that deviceContacts finds afterwards was written
        // by the restore.
        deleteContact(ann);
        deleteContact(bob);

        RestoreProcessor restore = ContactManager.getRestoreProcessor();
        // Restores every book getBooks returns; here that is only this device's book.
        restore.restore(restore.getBooks().blockingGet());

        assertSame(RestoreProcessor.RestoreState.Succeeded.INSTANCE,
                end(restore.getRestoreStateObservable(), RestoreProcessor.RestoreState.Succeeded.INSTANCE));
        assertEquals(Arrays.asList("Ann Lee +100", "Bob Ray +200"), deviceContacts());
        // A phone of a type of its own comes back as a custom type with its label.
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data2", "data3"}, "data1 = ?", new String[]{"+200"}, null)) {
            c.moveToFirst();
            assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, c.getInt(0));
            assertEquals("Gym", c.getString(1));
        }
    }

    @Test
    public void backupWithoutContactsPermissionFails() throws Exception {
        // Denied after setUp granted it. addContact still works, because TestContactsProvider
        // checks no permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        addContact("Ann Lee", "+100", null);

        ContactManager.getBackupProcessor().backupNow();

        Object state = end(ContactManager.getBackupProcessor().getBackupStateObservable(), BackupProcessor.BackupState.Succeeded.INSTANCE);
        // If the backup succeeded instead, the cast throws and the test fails; a Failed state must
        // carry PermissionsNotGrantedException.
        assertEquals(PermissionsNotGrantedException.class, ((BackupProcessor.BackupState.Failed) state).getThrowable().getClass());
        // The failed backup must not have created a book at all.
        assertEquals(null, server.store.table("contact_books").get(owner + "/" + deviceId));
    }

    @Test
    public void recoverBringsBackOnlyTheDeletedContacts() throws Exception {
        addContact("Ann Lee", "+100", null);
        long bob = addContact("Bob Ray", "+200", null);
        backup();
        // The first backup stores both cards. After Bob is removed from the device, the second
        // backup keeps his card but marks it deleted, which is why bookCards gives "-Bob Ray".
        deleteContact(bob);
        backup();
        assertEquals(Arrays.asList("-Bob Ray", "Ann Lee"), bookCards());

        RecoverProcessor recover = ContactManager.getRecoverProcessor();
        // Only the card marked deleted is offered; Ann's live card is not.
        List<ContactItem> deleted = recover.getDeletedContacts().blockingGet();
        assertEquals(1, deleted.size());
        assertEquals("Bob Ray", deleted.get(0).getFullName());
        recover.recover(deleted);

        assertSame(RecoverProcessor.RecoverState.Succeeded.INSTANCE,
                end(recover.getRecoverStateObservable(), RecoverProcessor.RecoverState.Succeeded.INSTANCE));
        assertEquals(Arrays.asList("Ann Lee +100", "Bob Ray +200"), deviceContacts());
        // Once recovered, Bob's card is no longer marked deleted.
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), bookCards());
    }

    @Test
    public void blackListLeavesDisabledAccountTypesOutOfTheBackup() throws Exception {
        // Two account types plus one local contact; only the messenger type gets disabled below.
        addContact("Ann Lee", "+100", "com.google");
        addContact("Tom Chat", "+300", "org.telegram.messenger");
        addContact("Lou Local", "+400", null);
        // The account list is reloaded and awaited before the messenger type is switched off.
        ContactManager.getBlackList().reload().blockingAwait();
        ContactManager.getBlackList()
                .setAccountsEnabledByAccountType(false, Collections.singletonList("org.telegram.messenger"))
                .blockingAwait();
        // Waits until the account list observable shows a disabled account, so the backup starts
        // only after the change is visible; gives up after 30 s.
        ContactManager.getBlackList().getAccountListObservable()
                .filter(accounts -> accounts.stream().anyMatch(a -> !a.isEnabled()))
                .timeout(30, TimeUnit.SECONDS).blockingFirst();

        backup();

        // The contact of the disabled type is left out, while the account contact and the local
        // one remain.
        assertEquals(Arrays.asList("Ann Lee", "Lou Local"), bookCards());
    }
}
