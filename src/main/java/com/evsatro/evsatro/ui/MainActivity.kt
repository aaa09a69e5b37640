/*
 * Routes notification taps and chooses between the logged-in flow and an onboarding pager.
 * handleIntent reads the "execute" extra and, for each known action, logs an analytics event and
 * posts a ConsumableEvent to an observable field on App, in most branches after calling
 * preparePushNavigation. It runs from onCreate and again from onNewIntent. onCreate then checks
 * the stored token: with a token it sets user properties and calls restartToNavActivity. Without
 * one it resets the wizard flags, regenerates the client id and builds a looping six-page
 * onboarding pager from resource arrays.
 */
package com.evsatro.evsatro.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.callbacks.ClickHandler2
import app.callbacks.MotionLayoutRunnable
import app.callbacks.OnboardingPageListener
import com.evsatro.evsatro.analytics.AnalyticsTracker
import onboarding.OnboardingAdapter
import onboarding.PageInfo
import app.photos.flashbacks.FlashbacksInfo
import app.tools.ToolInstance
import app.ui.shared.ConsumableEvent
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.RequestStateHolder
import com.evsatro.evsatro.tool.CommonUtils.boolToString
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.InfinitePageIndicator
import com.evsatro.evsatro.ui.utils.restartToNavActivity
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    /**
     * With the value 1 the icons come from onboarding_icons; any other value selects
     * onboarding_icons2.
     */
    val iconSet: Long = 1
    val pagerAdapter: OnboardingAdapter by lazy { OnboardingAdapter() }

    companion object {
        const val DEFAULT_INT = 0;

        /**
         * The icon and subtitle are read at i directly, but the title goes through indexes[i];
         * with the identity array 0..3 passed from onCreate, page i gets titles[i]. A missing icon
         * resource yields DEFAULT_INT, 0.
         */
        fun createOnboardingItem(
            titles: Array<String>,
            indexes: IntArray,
            subtitles: Array<String>,
            icons: TypedArray,
            i: Int
        ): PageInfo {
            return PageInfo(
                icons.getResourceId(i, DEFAULT_INT),
                titles[indexes[i]],
                subtitles[i]
            )
        }
    }

    fun handleIntent(intent: Intent?) {
        // A null intent or one without extras returns at once.
        val extras = intent?.extras ?: return

        // When "execute" is absent the action stays null and matches no branch, as does any
        // unknown string.
        val action = if (extras.containsKey("execute")) {
            extras.getString("execute").also {
                logVerbose("MainActivity", "execute = $it")
            }
        } else {
            null
        }

        when (action) {
            "show_subsciptions_screen" -> {
                AnalyticsTracker.logEvent(null, "push_quota_exceeded_click")
                // This branch resets request UI state for ToolInstance.instance instead of posting
                // an App event, and skips preparePushNavigation.
                RequestStateHolder.resetUi(ToolInstance.instance)
            }

            "show_flashbacks" -> {
                // A missing prev_years key gives 0. A present value must parse as an Int, or toInt
                // throws NumberFormatException. For example, "3" is passed to getQuantityString as
                // both quantity and format argument, so 3 and 3.
                val prevYears = if (extras.containsKey("prev_years")) {
                    extras.getString("prev_years")?.toInt()
                } else null
                val year = prevYears ?: DEFAULT_INT;
                // photo_item_ids must hold a JSON array string, and each element is copied into
                // the list as a string.
                val photoItemIds = JSONArray(extras.getString("photo_item_ids"))
                val list: ArrayList<String> = ArrayList()
                for (i in 0 until photoItemIds.length()) {
                    list.add(photoItemIds.getString(i))
                }
                AnalyticsTracker.logEvent(null, "push_flashback_click")
                val app = App.instance
                val info = FlashbacksInfo(
                    resources.getQuantityString(
                        R.plurals.l_flashback_yearAgo,
                        year,
                        year
                    ), list
                )
                // preparePushNavigation is called before the event value is set, in the same order
                // as the other navigation branches.
                app.preparePushNavigation()
                app.flashbacksContent.value = ConsumableEvent(info)
            }
            "show_seasons"->{
                if (extras.containsKey("album_id")) {
                    val moments_id = extras.getString("album_id")
                    // If album_id is present but null, neither analytics nor an event is produced.
                    moments_id?.let { id ->
                        AnalyticsTracker.logEvent(null, "push_seasons_click")
                        val app = App.instance
                        app.preparePushNavigation()
                        app.seasonAlbumId.value = ConsumableEvent(id)
                    }
                }
            }
            "show_public_link" -> {
                if (extras.containsKey("url")) {
                    extras.getString("url")?.let { url ->
                        AnalyticsTracker.logEvent(null, "push_public_link_click")
                        val app = App.instance
                        // Only the text after the last '/' is kept, so "a/b/abc123" becomes
                        // "abc123"; a url with no slash is used whole.
                        val link = url.substringAfterLast(
                            '/',
                            url
                        )
                        app.preparePushNavigation()
                        app.showPublicLinkEvent.value = ConsumableEvent(link)
                    }
                }
            }
            "show_import_result" -> {
                AnalyticsTracker.logEvent(null, "push_import_result_click")
                val app = App.instance
                // A missing path is still posted, as an empty string.
                val path = extras.getString("path") ?: ""
                app.preparePushNavigation()
                app.showImportResultEvent.value = ConsumableEvent(path)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before the login check, so push events are posted even when onboarding is
        // shown afterwards.
        handleIntent(intent)

        // A null or blank token counts as logged out.
        val isLoggedIn = !Prefs.getToken().isNullOrBlank()
        if (isLoggedIn) {

            AnalyticsTracker.setUserProperty("login_status", boolToString(true))
            AnalyticsTracker.setUserProperty(
                "s_pinpass",
                boolToString(Prefs.getPinCode()?.isNotBlank() ?: false)
            )

            restartToNavActivity(false)

        } else {

            AnalyticsTracker.setUserProperty("login_status", boolToString(false))
            Prefs.wizardPhotosShown = false
            Prefs.setFilesWizardShown(false)
            Prefs.preferences.edit().putBoolean("wizard_contacts_shown", false).apply()
            // The client id is cleared and then replaced with a freshly created one.
            Prefs.setClientId(null)
            Prefs.setClientId(App.createClientId())

        }
        // setContentView only happens here, so a logged-in launch sets no layout of its own.
        if (!isLoggedIn) {
            setContentView(R.layout.activity_onboarding)
            val count = 4
            val pageList: MutableList<PageInfo> = ArrayList(count)
            val items = intArrayOf(0, 1, 2, 3)

            val titles = resources.getStringArray(R.array.l_preloader_onboardingTexts)
            val subtitles = resources.getStringArray(R.array.l_onboarding_subtitle)
            val icons = resources.obtainTypedArray(
                when (iconSet) {
                    1L -> R.array.onboarding_icons
                    else -> R.array.onboarding_icons2
                }
            )
            val headerLayout: FrameLayout? = findViewById(R.id.header_layout)
            if (headerLayout != null) {
                val layoutParams: ViewGroup.LayoutParams? = headerLayout.getLayoutParams()
                if (layoutParams is ConstraintLayout.LayoutParams) {
                    // The status bar height is added to the existing top margin, and only when the
                    // header sits in a ConstraintLayout.
                    layoutParams.topMargin = layoutParams.topMargin + statusBarHeight
                    headerLayout.requestLayout()
                }
            }

            // Add fake last item
            pageList.add(createOnboardingItem(titles, items, subtitles, icons, 3))
            // The resulting order is page 3, pages 0–3, then page 0, which makes six entries with
            // duplicated ends.
            for (i in 0 until count) {
                pageList.add(createOnboardingItem(titles, items, subtitles, icons, i))
            }
            // Add fake first item - for loop effect
            pageList.add(createOnboardingItem(titles, items, subtitles, icons, 0))

            // The array is recycled only after every getResourceId call, because reading from it
            // after recycle is not allowed.
            icons.recycle()
            pagerAdapter.apply {
                this.items = pageList
                notifyDataSetChanged()
            }

            val viewPager: ViewPager2 = findViewById(R.id.onboarding_pager)
            viewPager.apply {
                adapter = pagerAdapter
                (getChildAt(0) as RecyclerView).overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                registerOnPageChangeCallback(OnboardingPageListener(this, this@MainActivity))
                // The pager starts at index 1, the real first page, without animation, so the fake
                // copy at index 0 is not shown.
                setCurrentItem(1, false)
                // With six items the limit is 5, which keeps every other page attached.
                offscreenPageLimit = pagerAdapter.items!!.size - 1
            }

            findViewById<InfinitePageIndicator>(R.id.indicator).apply {
                setViewPager(viewPager)
            }

            findViewById<View>(R.id.btn_start).setOnClickListener(
                ClickHandler2(
                    this,
                    0
                )
            )

            // Dismiss the pending notification
            (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(201)

            // The runnable is posted only if main_content exists and is a MotionLayout. post
            // defers the runnable to the view's message queue.
            findViewById<View>(R.id.main_content)?.let { v: View ->
                (v as? MotionLayout)?.post(
                    MotionLayoutRunnable(
                        v
                    )
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // A notification tap that reaches the running activity is handled here. setIntent is not
        // called, so the intent property still returns the launch intent.
        handleIntent(intent)
        super.onNewIntent(intent)
    }

}
