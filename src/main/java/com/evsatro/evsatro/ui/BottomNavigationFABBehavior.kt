/*
 * Keeps a floating action button just above a ToastsLayout sibling. Its translation is recomputed
 * whenever the toasts move. When the toasts are removed, the button drops back to its resting
 * position. The child must be a FloatingActionButton, or the casts throw.
 */
package com.evsatro.evsatro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.evsatro.evsatro.ui.view.ToastsLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class BottomNavigationFABBehavior(context: Context, set: AttributeSet) :
    CoordinatorLayout.Behavior<View>(context, set) {
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val fab = (child as FloatingActionButton)
        return dependency is ToastsLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val toast = (child as FloatingActionButton)
        if (dependency is ToastsLayout) {
            val prevY = toast.translationY
            // Toast offset minus its height: toasts 120 tall at translation 0 lift the button by
            // 120.
            toast.translationY = dependency.translationY - dependency.height
            // Returning true only on change tells CoordinatorLayout the child actually moved.
            return prevY != toast.translationY
        }
        return false
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        val fab = (child as FloatingActionButton)
        fab.translationY = 0f
    }
}
