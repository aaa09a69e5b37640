/*
 * Drives the More tab and its settings end to end under Robolectric, each test with its own login,
 * against the backend started once per class. Tests reach screens through AppHost helpers such as
 * more, settings and open, act on the real views, and then check the result in one of three
 * places: the backend store, Prefs, or the URL a WebView last loaded. Flows that leave the app are
 * finished by feeding results back. Google sign-in is answered through receiveResult on the
 * activity's shadow, and the Dropbox callback is handed to the WebView's client.
 */
package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.more
import com.evsatro.evsatro.AppHost.open
import com.evsatro.evsatro.AppHost.settings
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.more.about.AboutFragment
import com.evsatro.evsatro.ui.more.import_.DropboxWebViewFragment
import com.evsatro.evsatro.ui.more.import_.ImportFragment
import com.evsatro.evsatro.ui.more.notifications.NotificationsFragment
import com.evsatro.evsatro.ui.more.statistic.StatisticFragment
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
import java.net.HttpURLConnection
import java.net.URL
import p8.GoogleAuthClient

/** More and settings jobs from the start (signed in, More tab), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    @Test
    fun moreShowsTheProfileAndStorageStatistics() {
        val store = AppHost.backend!!.store
        // 5L shl 30 is 5 × 2^30 = 5368709120 bytes of image usage across 3 items, added before
        // sign-in. More must then show (50%), and the statistics screen must show the image type
        // with 3 items.
        store.addUsage(store.userByLogin("more-a6").get("id").asString, "image", 5L shl 30, 3)
        val nav = more("more-a6")
        AppHost.waitFor { AppHost.texts(nav).any { it.contains("(50%)") } }
        open<StatisticFragment>(nav, R.id.account_info)
        AppHost.waitFor { AppHost.texts(nav).any { it.contains(nav.getString(R.string.l_storageUsageType_image)) } && "3 items" in AppHost.texts(nav) }
    }

    @Test
    fun languagePickedInSettingsGoesToTheProfile() {
        val nav = settings("more-f2")
        click(nav, R.id.change_language)
        // The language sheet is found by its tag, LangSelectorSheet.
        val sheet = (nav as FragmentActivity).supportFragmentManager.findFragmentByTag("LangSelectorSheet") as DialogFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.lang_rv)
        // The sheet's list is measured and laid out at 1000 by 3000 by hand; a RecyclerView that
        // was never laid out has no view holders, so findViewHolderForAdapterPosition would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        // The row at position 2 must set the language id, both on the user in the store and in
        // Prefs.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val user = AppHost.backend!!.store.userByLogin("more-f2")
        AppHost.waitFor { user.get("lang").asString == "id" && Prefs.getLanguage() == "id" }
    }

    @Test
    fun aboutOpensTheTermsPrivacyAndFaqPages() {
        val nav = more("more-f5")
        open<AboutFragment>(nav, R.id.more_about)
        // Each pair is a row on the About screen and the page name that the loaded URL must hold
        // under /offers/; the back press at the end of each turn returns to AboutFragment for the
        // next pair.
        for ((row, page) in listOf(R.id.terms_cond to "terms_and_conditions", R.id.privacy_policy to "privacy_policy", R.id.faq to "faq")) {
            // From the second turn on, this runs just after a back press, so it waits for
            // AboutFragment and the row to be shown again before clicking.
            AppHost.waitFor { shown(nav) is AboutFragment && nav.findViewById<View>(row).isShown }
            click(nav, row)
            AppHost.waitFor { shown(nav) is BaseWebViewFragment }
            val web = shown(nav)!!.requireView().findViewById<WebView>(R.id.webView)
            AppHost.waitFor { shadowOf(web).lastLoadedUrl?.contains("/offers/$page/") == true }
            (nav as FragmentActivity).onBackPressedDispatcher.onBackPressed()
        }
    }

    @Test
    fun autoUploadOptionsAreStored() {
        // Media permissions for both older and newer Android versions are granted, so auto upload
        // can be switched on whichever ones the screen checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val nav = settings("more-f3")
        click(nav, R.id.layoutAutoUpload)
        AppHost.waitFor { Prefs.preferences.getBoolean("auto_upload", false) }
        click(nav, R.id.layoutAutoUploadVideo)
        click(nav, R.id.layoutAutoUploadCellular)
        assertTrue(Prefs.preferences.getBoolean("auto_upload_video", false))
        // Video is switched on once. The cellular switch is read back after its click, and
        // auto_upload_wifi must hold the opposite of its checked state.
        assertEquals(!nav.findViewById<android.widget.CompoundButton>(R.id.switchAutoUploadCellular).isChecked,
            Prefs.preferences.getBoolean("auto_upload_wifi", false))
    }

    @Test
    fun notificationSettingsOpen() {
        val nav = more("more-f10")
        open<NotificationsFragment>(nav, R.id.more_notifications)
        assertTrue(AppHost.texts(nav).contains(nav.getString(R.string.a_more_notifications)))
    }

    @Test
    fun dropboxIsLinkedFromTheImportScreen() {
        val nav = more("more-f7")
        val import = open<ImportFragment>(nav, R.id.import_banner)
        // Both linking tests wait for dropboxAuthUrl to load before they use the import rows.
        AppHost.waitFor { import.dropboxAuthUrl != null }
        val dropbox = open<DropboxWebViewFragment>(nav, R.id.import_add_dropbox)
        val web = dropbox.requireView().findViewById<WebView>(R.id.webView)
        AppHost.waitFor { shadowOf(web).lastLoadedUrl != null }
        // The loaded URL is fetched over HTTP with redirects off, so the Location header of the
        // reply is the callback URL.
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val callback = page.getHeaderField("Location")
        page.disconnect()
        // Handing the callback to the WebView's client plays the page's redirect into the app.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback)
        // Linking is done once the store holds a linked_accounts entry and the screen is back on
        // ImportFragment.
        AppHost.waitFor { AppHost.backend!!.store.list("linked_accounts").isNotEmpty() && shown(nav) is ImportFragment }
        // the "Adding" progress is gone with the linking, no dialog is left up
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun googleDriveIsLinkedAndImported() {
        val nav = more("more-f7g")
        val import = open<ImportFragment>(nav, R.id.import_banner)
        AppHost.waitFor { import.dropboxAuthUrl != null }
        click(nav, R.id.import_add_google)
        // The Google sign-in activity never runs: its request is taken from the shadow and
        // answered with RESULT_OK and a server auth code.
        val signIn = shadowOf(nav).nextStartedActivityForResult
        assertEquals(GoogleAuthClient.ACTION_SIGN_IN, signIn.intent.action)
        shadowOf(nav).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(GoogleAuthClient.EXTRA_SERVER_AUTH_CODE, "drive-code"))
        val rows = nav.findViewById<RecyclerView>(R.id.import_accounts)
        // The first account row's import button shows once the linked account is listed.
        AppHost.waitFor { rows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.btn_import)?.isShown == true }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_import).performClick()
        // The import counts as started once the store has an import task whose destination is
        // /Google Drive import.
        AppHost.waitFor { AppHost.backend!!.store.list("import_tasks").any { it.get("destination_path").asString == "/Google Drive import" } }
    }

    @Test
    fun subscriptionsPageOpensOnSignIn() {
        val nav = AppHost.signIn("more-f8")
        val host = (nav as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // For this login, sign-in lands on the web view destination loading a /subscriptions/
        // page, and the user must still have no paid field.
        AppHost.waitFor { host.navController.currentDestination?.id == R.id.fragment_web_view }
        val web = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<WebView>(R.id.webView)
        AppHost.waitFor { shadowOf(web).lastLoadedUrl?.contains("/subscriptions/") == true }
        assertFalse(AppHost.backend!!.store.userByLogin("more-f8").has("paid"))
    }

    @Test
    fun aToastWithNoScreenLeftDoesNotSilenceLaterOnes() {
        val nav = more("more-t9")
        // as from a screen whose activity has gone
        Toasts.showError(null, "gone")
        // A toast with a null activity comes first, then one with a real activity; the second must
        // still show its text, which AppHost.frames checks for.
        Toasts.showError(nav as FragmentActivity, "shown")
        AppHost.frames { "shown" in AppHost.texts(nav) }
    }
}
