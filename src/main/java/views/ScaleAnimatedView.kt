package views

import android.view.View

/**
 * Target of the fading album cover animation (AlbumCoverAnimatorListener with a type other than
 * 0): the animated Float value goes to fadingView's alpha.
 */
class ScaleAnimatedView(val fadingView: View)
