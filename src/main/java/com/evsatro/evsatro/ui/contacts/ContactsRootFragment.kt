/*
 * Navigation host for the contacts section that supplies its root layout; ContactsBaseFragment
 * screens cast their navigation fragment to this type.
 */
package com.evsatro.evsatro.ui.contacts

import com.evsatro.evsatro.ui.BaseNavFragment
import com.telkomsigma.mobilecloudbisnis.R

class ContactsRootFragment : BaseNavFragment() {
    override val stubLayoutRes: Int get() {
        return R.layout.fragment_contacts_root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
