/*
 * Shows a bottom sheet that offers to turn on photo auto-upload, with a row that toggles it and
 * two buttons that only close the sheet. The row sends the requested state to the shared
 * PhotosRootVM's auto-upload component, and the switch flips only after that call reports success.
 */
package com.evsatro.evsatro.ui.photos.similar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.telkomsigma.mobilecloudbisnis.R

class SimilarAutouploadSheet : BaseBottomSheetDialogFragment() {

    /**
     * Resolved lazily, scoped to the current primary fragment so it shares the photos screen's
     * PhotosRootVM; the cast throws if that fragment is not a PhotosNavFragment.
     */
    val viewModel by lazy {
        ViewModelProvider(getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment)[PhotosRootVM::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_photos_similar_enable_autoupload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val switch = view.findViewById<SwitchCompat>(R.id.switch_autoupload)
        view.findViewById<AppCompatTextView>(R.id.more_settings_btn).setOnClickListener {
            dismiss()
        }
        switch.isChecked = true
        view.findViewById<LinearLayoutCompat>(R.id.enable_autoupload).setOnClickListener {
            // Requests the opposite of what the switch shows; on failure the switch stays as it
            // was.
            viewModel.autoupload.setEnabled(!switch.isChecked) {
                it.onSuccess {
                    switch.isChecked = !switch.isChecked
                }
            }
        }
        view.findViewById<FrameLayout>(R.id.continue_btn).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
