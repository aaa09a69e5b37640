/*
 * Looks up the views of an album list row by id. Each getter calls findViewById again on every
 * access and keeps nothing, so code that reads one view often can hold on to the result.
 */
package kotlinx.android.synthetic.main.albums_list_item.view

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/albums_list_item.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.album_cover: ImageView
    get() = findViewById(R.id.album_cover)

val View.checkbox_selected: CompoundButton
    get() = findViewById(R.id.checkbox_selected)

val View.album_date: TextView
    get() = findViewById(R.id.album_date)

val View.album_title: TextView
    get() = findViewById(R.id.album_title)

val View.album_count_items: TextView
    get() = findViewById(R.id.album_count_items)

val View.album_cover_layout: ViewGroup
    get() = findViewById(R.id.album_cover_layout)

/**
 * View.layout_clickable is also declared in the files_list_item package, so a file importing both
 * by name has to choose one.
 */
val View.layout_clickable: View
    get() = findViewById(R.id.layout_clickable)
