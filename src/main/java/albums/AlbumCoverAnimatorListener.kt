/*
 * Applies each animation frame to a view chosen by the type code. For type 0 it sets an album
 * row's cover padding and background alpha from an Int value. For any other type it sets a
 * ScaleAnimatedView's fading view alpha from a Float value. The target and value must match the
 * type, or the casts throw.
 */
package albums

import android.animation.ValueAnimator
import kotlinx.android.synthetic.main.albums_list_item.view.*
import views.ScaleAnimatedView

// Type 0 animates the selection padding of an album cover, any other type fades a view
class AlbumCoverAnimatorListener(
    private val target: Any,
    private val type: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (type) {
            0 -> {
                val vh = (target as AlbumViewHolder)
                val value = animation.animatedValue as Int
                vh.itemView.run {
                    album_cover.background?.let {
                        // Integer division rounds the step down: a padding of 48 gives 255/48 = 5,
                        // so value 48 yields only 240. The check below forces full opacity on the
                        // final frame.
                        it.alpha = 255 / AlbumViewHolder.coverPadding * value
                        if (value == AlbumViewHolder.coverPadding) {
                            album_cover.background.alpha = 255
                        }
                    }
                    album_cover_layout.setPadding(value, value, value, value)
                }
            }

            else -> {
                val sav = (target as ScaleAnimatedView)
                val value = animation.animatedValue as Float
                sav.fadingView.alpha = value
            }
        }
    }
}
