/*
 * Shows the terms fragment in a single-fragment layout, with the title given by titleRes.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import androidx.fragment.app.commit
import com.evsatro.evsatro.ui.more.about.TermsFragment
import com.telkomsigma.mobilecloudbisnis.R

class TermsActivity : ActivityBase() {
    override val titleRes: Int = R.string.a_about_terms

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it, and calling replace again would drop its state.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                replace(R.id.fragment_view, TermsFragment())
            }
        }
    }
}
