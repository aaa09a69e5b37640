/*
 * A FrameLayout measured with its width spec for both dimensions, so its height follows its width.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareFrameLayout : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: an exact 300px width spec gives 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
