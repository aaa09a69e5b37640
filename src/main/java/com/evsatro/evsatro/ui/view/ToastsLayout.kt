/*
 * A LinearLayoutCompat with no added behaviour and only the two-argument XML constructor.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat

class ToastsLayout : LinearLayoutCompat {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
