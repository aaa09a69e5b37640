package kotlinx.android.synthetic.main.item_flashback.view

import android.view.View
import com.telkomsigma.mobilecloudbisnis.R
import it.sephiroth.android.library.imagezoom.ImageViewTouch

// Views of layout/item_flashback.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.photo_img: ImageViewTouch
    get() = findViewById(R.id.photo_img)

val View.failed_to_load: View
    get() = findViewById(R.id.failed_to_load)

val View.loading: View
    get() = findViewById(R.id.loading)

val View.player_view: View
    get() = findViewById(R.id.player_view)
