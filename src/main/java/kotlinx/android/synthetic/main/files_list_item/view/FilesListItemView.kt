/*
 * Looks up the views of a file list row by id, calling findViewById on each access and keeping no
 * result. button_cancel and button_show_actions are typed AppCompatImageView, thumb and
 * icon_shared ImageView.
 */
package kotlinx.android.synthetic.main.files_list_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/files_list_item.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.thumb: ImageView
    get() = findViewById(R.id.thumb)

val View.name: TextView
    get() = findViewById(R.id.name)

val View.status: TextView
    get() = findViewById(R.id.status)

val View.icon_shared: ImageView
    get() = findViewById(R.id.icon_shared)

/**
 * Shares its name and View receiver with layout_clickable of albums_list_item.
 */
val View.layout_clickable: View
    get() = findViewById(R.id.layout_clickable)

val View.button_cancel: AppCompatImageView
    get() = findViewById(R.id.button_cancel)

val View.button_show_actions: AppCompatImageView
    get() = findViewById(R.id.button_show_actions)
