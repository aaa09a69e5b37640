package kotlinx.android.synthetic.main.item_full_screen_photo.view

import android.view.View
import com.telkomsigma.mobilecloudbisnis.R
import it.sephiroth.android.library.imagezoom.ImageViewTouch

// Views of layout/item_full_screen_photo.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.photo_img: ImageViewTouch
    get() = findViewById(R.id.photo_img)

val View.video_progress_controls: View
    get() = findViewById(R.id.video_progress_controls)

val View.failed_to_load: View
    get() = findViewById(R.id.failed_to_load)

val View.player_view: View
    get() = findViewById(R.id.player_view)

val View.loading: View
    get() = findViewById(R.id.loading)
