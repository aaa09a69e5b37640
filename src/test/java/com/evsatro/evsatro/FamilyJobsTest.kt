package com.evsatro.evsatro

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import photos.action.PhotoAction

/** Family collection jobs from the start (signed in, More family banner), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    /** The texts of the list's rows, laid out on a tall screen. */
    private fun rows(list: RecyclerView): List<TextView> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView as? TextView }
    }

    @Test
    fun familyIsCreatedShownAndDeleted() {
        val login = "family-b29"
        val store = AppHost.backend!!.store
        val uid = store.userByLogin(login).get("id").asString
        val families = { store.list("families").filter { it.get("owner_id").asString == uid } }
        val nav = AppHost.signIn(login)
        // Nothing on screen creates the family: its create action goes to the operations handler as a caller would.
        PhotosBlockingOperationHandler.handle(PhotoAction.DismissAction)
        AppHost.waitFor { families().size == 1 }
        click(nav, R.id.fragment_more)
        AppHost.waitFor { shown(nav) is MoreHomeFragment }
        // The banner leads to the family once the family's summary is in.
        AppHost.waitFor { PhotosHelper.familySummaryFlow.value != null }
        click(nav, R.id.family_banner)
        AppHost.waitFor { shown(nav) is ManageFamilyFragment }
        val list = shown(nav)!!.requireView().findViewById<RecyclerView>(R.id.members_rv)
        AppHost.waitFor { rows(list).any { it.text == login } }
        // The last row deletes the family, after a confirmation.
        rows(list).last().performClick()
        AppHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { families().isEmpty() && shown(nav) is MoreHomeFragment }
    }
}
