package com.evsatro.evsatro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.family.ui.FamilyEvent
import backend.TestPhotos
import com.evsatro.evsatro.AppHost.frames
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.uid
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import photos.action.PhotoAction
import java.util.concurrent.TimeUnit

/** Family jobs beyond create/show/delete (FamilyJobsTest): remove a member, copy photos both ways, invite. */
@RunWith(RobolectricTestRunner::class)
class FamilyMembersJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()


    private fun family(login: String) = store.list("families").singleOrNull { it.get("owner_id").asString == uid(login) }

    private fun items(owner: String) = store.list("photo_items").filter { it.get("owner").asString == owner }

    /** Nothing on screen creates the family (FamilyJobsTest): its create action goes to the handler as a caller would. */
    private fun createFamily(login: String): JsonObject {
        PhotosBlockingOperationHandler.handle(PhotoAction.DismissAction)
        AppHost.waitFor { family(login) != null && PhotosHelper.instanceTypeFlow.value is FamilyEvent.FamilyCreated }
        return family(login)!!
    }

    private fun fragments(nav: Activity): List<Fragment> {
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all((nav as FragmentActivity).supportFragmentManager)
    }

    private inline fun <reified T : Fragment> find(nav: Activity): T? = fragments(nav).filterIsInstance<T>().lastOrNull { it.view != null }

    private inline fun <reified T : Fragment> clickIn(nav: Activity, id: Int) {
        frames { find<T>(nav)?.view?.findViewById<View>(id)?.isShown == true }
        find<T>(nav)!!.requireView().findViewById<View>(id).performClick(); AppHost.idle()
    }

    private fun Activity.click(id: Int) {
        frames { findViewById<View>(id)?.isShown == true }
        findViewById<View>(id).performClick(); AppHost.idle()
    }

    /** The texts of the member list's rows, laid out on a tall screen. */
    private fun rows(list: RecyclerView): List<TextView> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView as? TextView }
    }

    /** More tab, then the family banner, once the family's summary is in: the family's members screen. */
    private fun manageFamily(nav: Activity): ManageFamilyFragment {
        nav.click(R.id.fragment_more)
        frames { find<MoreHomeFragment>(nav) != null && PhotosHelper.familySummaryFlow.value != null }
        nav.click(R.id.family_banner)
        frames { find<ManageFamilyFragment>(nav) != null }
        return find(nav)!!
    }

    @Test
    fun removingAMemberTakesThemOutOfTheFamily() {
        val member = uid("b29-member")
        val nav = signInPastOffer("b29-owner")
        val family = createFamily("b29-owner")
        // The member has joined (by the invite link): the backend lists them.
        family.getAsJsonArray("members").add(JsonObject().apply {
            addProperty("id", store.newId()); addProperty("user_id", member); addProperty("role", "member")
        })
        val list = manageFamily(nav).requireView().findViewById<RecyclerView>(R.id.members_rv)
        frames { rows(list).any { it.text == "b29-member" } }
        rows(list).first { it.text == "b29-member" }.performClick(); AppHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); AppHost.idle()
        frames(30) { family.getAsJsonArray("members").size() == 1 && rows(list).none { it.text == "b29-member" } }
    }

    @Test
    fun copyingAPhotoToTheFamilyAddsItToTheFamilyPhotos() {
        TestPhotos.add(AppHost.backend!!, uid("b29-copy-f"), jpeg(), "IMG_1.jpg")
        val nav = signInPastOffer("b29-copy-f")
        val familyUser = createFamily("b29-copy-f").get("shared_user_id").asString
        val cells = { (find<TimelineFragment>(nav)?.view?.findViewById<RecyclerView>(R.id.recycler_view))?.let { l ->
            (0 until l.childCount).mapNotNull { l.getChildViewHolder(l.getChildAt(it)) as? PhotoVH } } ?: emptyList() }
        frames(60) { cells().size == 1 }
        cells()[0].itemView.performLongClick(); AppHost.idle()
        clickIn<TimelineFragment>(nav, R.id.action_btn_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_copy_to_family)
        frames(30) { items(familyUser).size == 1 }
    }

    @Test
    fun copyingAFamilyPhotoToPersonalAddsItToTheUsersPhotos() {
        val nav = signInPastOffer("b29-copy-p")
        val familyUser = createFamily("b29-copy-p").get("shared_user_id").asString
        val photo = TestPhotos.add(AppHost.backend!!, familyUser, jpeg(), "FAM_1.jpg")
        nav.click(R.id.fragment_more)
        frames(30) { find<MoreHomeFragment>(nav) != null && PhotosHelper.familySummaryFlow.value?.photoCount == 1 }
        // No screen of the More tab lists the family's photos (the family timeline's destination has no class): the
        // test selects the family photo and opens the photo sheet in the More tab, as that screen's more button would.
        val item = PhotoManager.familyTimeline.createObservableForPhotosWithBackendIds(listOf(photo))
            .subscribeOn(Schedulers.io()).flatMapObservable { it }.filter { it.isNotEmpty() }.timeout(20, TimeUnit.SECONDS).blockingFirst().single()
        App.selectedPhotoItems[item.id] = item
        find<MoreHomeFragment>(nav)!!.findNavController().navigate(R.id.fragment_photos_timeline_action)
        clickIn<TimelineActionSheet>(nav, R.id.action_copy_to_personal)
        frames(30) { items(uid("b29-copy-p")).size == 1 }
    }

    @Test
    fun sendingAnInviteSharesTheFamilysInviteLink() {
        val nav = signInPastOffer("b29-invite")
        val hash = createFamily("b29-invite").get("invite_hash").asString
        manageFamily(nav).requireView().findViewById<View>(R.id.send_invite).performClick(); AppHost.idle()
        val chooser = shadowOf(nav).nextStartedActivity
        assertTrue(chooser?.action, chooser?.action == Intent.ACTION_CHOOSER)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/family/invite/$hash"))
    }
}
