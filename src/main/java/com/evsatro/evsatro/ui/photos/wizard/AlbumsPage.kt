/*
 * Shows a static wizard page by inflating the albums wizard layout, passing false for attach so
 * the fragment manager adds the view to the container itself.
 */
package com.evsatro.evsatro.ui.photos.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

class AlbumsPage : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_albums_wizard, container, false)
    }
}
