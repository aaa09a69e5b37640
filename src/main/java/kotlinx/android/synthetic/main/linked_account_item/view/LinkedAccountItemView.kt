/*
 * Typed lookups of the views in a linked account list row, read on the row's root view. Each
 * property calls findViewById with its id again on every read, so nothing is cached and the result
 * is whatever the row holds at that moment. The declared type is the type callers get, so the
 * text, image and progress setters need no cast.
 */
package kotlinx.android.synthetic.main.linked_account_item.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/linked_account_item.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.name: TextView
    get() = findViewById(R.id.name)

val View.description: TextView
    get() = findViewById(R.id.description)

val View.icon: ImageView
    get() = findViewById(R.id.icon)

val View.importing_txt: TextView
    get() = findViewById(R.id.importing_txt)

val View.percent_txt: TextView
    get() = findViewById(R.id.percent_txt)

val View.progress: ProgressBar
    get() = findViewById(R.id.progress)

val View.btn_cancel: View
    get() = findViewById(R.id.btn_cancel)

val View.btn_import: View
    get() = findViewById(R.id.btn_import)

val View.btn_remove: View
    get() = findViewById(R.id.btn_remove)
