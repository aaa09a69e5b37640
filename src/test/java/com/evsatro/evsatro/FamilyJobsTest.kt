package com.evsatro.evsatro

import com.evsatro.evsatro.AppHost.createFamily
import com.evsatro.evsatro.AppHost.family
import com.evsatro.evsatro.AppHost.familyMembers
import com.evsatro.evsatro.AppHost.frames
import com.evsatro.evsatro.AppHost.memberRows
import com.evsatro.evsatro.AppHost.positive
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Family collection jobs from the start (signed in, More family banner), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    @Test
    fun aUserWithNoFamilyCreatesItFromMoreAndDeletesItFromItsMembersScreen() {
        val login = "family-b29"
        val nav = signInPastOffer(login)
        // The banner offers the family; its create button makes it on the stand-in and opens its photos.
        createFamily(nav, login)
        // The members screen lists the owner; its last row deletes the family, after a confirmation.
        memberRows(familyMembers(nav), login).last().performClick(); AppHost.idle()
        positive()
        frames { family(login) == null && shown(nav) is MoreHomeFragment }
    }
}
