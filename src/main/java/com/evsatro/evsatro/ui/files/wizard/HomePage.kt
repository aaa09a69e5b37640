/*
 * A fragment for the wizard's home page that only inflates its layout. It passes false for
 * attaching, which leaves adding the view to its container.
 */
package com.evsatro.evsatro.ui.files.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

class HomePage : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_files_wizard_home, container, false)
}
