package com.evsatro.evsatro.ui.utils

import android.view.View

/** The same as view.setVisibleOrGone(value), for callers that pass the view. */
fun setVisibleOrGone(view: View?, value: Boolean) = view.setVisibleOrGone(value)
