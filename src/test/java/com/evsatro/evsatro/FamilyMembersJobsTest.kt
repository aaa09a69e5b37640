/*
 * Covers family jobs beyond creating and deleting a family: removing a member, copying a photo in
 * each direction between the personal and family timelines, and sharing the invite link from two
 * screens. Each test signs in past the offer and creates a family through AppHost. It then either
 * edits the family object on the backend directly or drives the timeline's photo sheet, and polls
 * frames until the backend's store or the screen shows the change. timeline picks the right
 * TimelineFragment, copy selects the one photo and picks a sheet action, and shared returns the
 * text of the share chooser that a tap opens.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.TestPhotos
import com.evsatro.evsatro.AppHost.all
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.createFamily
import com.evsatro.evsatro.AppHost.familyMembers
import com.evsatro.evsatro.AppHost.frames
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.memberRows
import com.evsatro.evsatro.AppHost.positive
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.uid
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Family jobs beyond create/delete (FamilyJobsTest): remove a member, copy photos both ways, invite. */
@RunWith(RobolectricTestRunner::class)
class FamilyMembersJobsTest {
    companion object {
        /**
         * Starts the backend once for all tests of the class; JUnit 4 needs the method static.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * Signs out after each test, so every test begins with its own sign-in.
     */
    @After fun signOut() = AppHost.signOut()

    /**
     * Rows of the backend's photo_items whose owner equals the given user id, compared as strings.
     */
    private fun items(owner: String) = store.list("photo_items").filter { it.get("owner").asString == owner }

    /** The timeline page with a view: the Photos tab's (personal) or the family's. */
    private fun timeline(nav: Activity, personal: Boolean) = all((nav as FragmentActivity).supportFragmentManager)
        .filterIsInstance<TimelineFragment>().last { it.view != null && it.isTimelineTabSelected() == personal }

    /** Selects the timeline's only photo (long tap) and picks this action of the photo sheet. */
    private fun copy(nav: Activity, personal: Boolean, action: Int) {
        // A lambda, not a value, so each use looks the fragment and list up again, since they may
        // change between frames.
        val list = { timeline(nav, personal).requireView().findViewById<RecyclerView>(R.id.recycler_view) }
        // Only PhotoVH holders count as photo cells; any other holder fails the as? cast and is
        // dropped by mapNotNull.
        val cells = { (0 until list().childCount).mapNotNull { list().getChildViewHolder(list().getChildAt(it)) as? PhotoVH } }
        // runCatching turns a missing view during loading into false, so the wait goes on until
        // exactly one photo cell shows.
        frames(60) { runCatching { cells().size == 1 }.getOrDefault(false) }
        // A long tap starts the selection; idle() lets the selection toolbar appear before its
        // more button is clicked.
        cells()[0].itemView.performLongClick(); AppHost.idle()
        timeline(nav, personal).click(R.id.action_btn_more)
        frames { AppHost.find<TimelineActionSheet>(nav)?.view != null }
        // The sheet's view must exist (waited for above) before the action id can be clicked.
        AppHost.find<TimelineActionSheet>(nav)!!.click(action)
    }

    /** The link of the share sheet that the tap opens. */
    private fun shared(nav: Activity, tap: () -> Unit): String {
        // Clears earlier started activities, so the peek below sees only what the tap starts.
        shadowOf(nav).clearNextStartedActivities()
        tap()
        frames { shadowOf(nav).peekNextStartedActivity() != null }
        val chooser = shadowOf(nav).nextStartedActivity
        // The share sheet is a chooser that wraps the real send intent in EXTRA_INTENT; the link
        // is that intent's EXTRA_TEXT, and !! fails the test if either is missing.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun removingAMemberTakesThemOutOfTheFamily() {
        val nav = signInPastOffer("b29-owner")
        val family = createFamily(nav, "b29-owner")
        // The member has joined (by the invite link): the backend lists them.
        family.getAsJsonArray("members").add(JsonObject().apply {
            addProperty("id", store.newId()); addProperty("user_id", uid("b29-member")); addProperty("role", "member")
        })
        val list = familyMembers(nav)
        // The member's rows can include views other than the name, so the tap goes to the first
        // whose text is exactly the login.
        memberRows(list, "b29-member").first { it.text == "b29-member" }.performClick(); AppHost.idle()
        positive()
        // Both must hold: the family's members drop back to the owner alone, and the list no
        // longer shows the member.
        frames(30) { family.getAsJsonArray("members").size() == 1 && memberRows(list, "b29-owner").none { it.text == "b29-member" } }
    }

    @Test
    fun copyingAPhotoToTheFamilyAddsItToTheFamilyPhotos() {
        // The photo is uploaded before sign-in, so the Photos tab holds it from its first load.
        TestPhotos.add(AppHost.backend!!, uid("b29-copy-f"), jpeg(), "IMG_1.jpg")
        val nav = signInPastOffer("b29-copy-f")
        // Family photos are owned by the family's shared_user_id, the owner that items() filters
        // on below.
        val familyUser = createFamily(nav, "b29-copy-f").get("shared_user_id").asString
        click(nav, R.id.fragment_photos)
        // personal = true picks the Photos tab's timeline, not the family's.
        copy(nav, personal = true, R.id.action_copy_to_family)
        frames(30) { items(familyUser).size == 1 }
    }

    @Test
    fun copyingAFamilyPhotoToPersonalAddsItToTheUsersPhotos() {
        val nav = signInPastOffer("b29-copy-p")
        val familyUser = createFamily(nav, "b29-copy-p").get("shared_user_id").asString
        // Added after the family exists, so the More banner's count must update from 0 to 1 before
        // the test goes on.
        TestPhotos.add(AppHost.backend!!, familyUser, jpeg(), "FAM_1.jpg")
        // Back in More (its tab again) the banner counts the family's photo; it opens the family's photos again.
        click(nav, R.id.fragment_more)
        frames(30) { PhotosHelper.familySummaryFlow.value?.photoCount == 1 }
        nav.click(R.id.family_banner)
        copy(nav, personal = false, R.id.action_copy_to_personal)
        frames(30) { items(uid("b29-copy-p")).size == 1 }
    }

    @Test
    fun theInviteWidgetAndTheMembersScreenShareTheFamilysInviteLink() {
        val nav = signInPastOffer("b29-invite")
        // The link's path ends with the family's invite_hash; both shared texts must end with it.
        val link = "/family/invite/" + createFamily(nav, "b29-invite").get("invite_hash").asString
        // The family's photos show the invite widget while the owner is its only member.
        val widget = shared(nav) { timeline(nav, personal = false).click(R.id.timeline_widget_layout_clickable) }
        familyMembers(nav)
        val sendInvite = shared(nav) { nav.click(R.id.send_invite) }
        // The shared text is the assert message, so a failure shows the whole link.
        assertTrue(widget, widget.endsWith(link))
        assertTrue(sendInvite, sendInvite.endsWith(link))
    }
}
