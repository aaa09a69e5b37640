/*
 * Shows short notification views stacked inside the current activity's ToastsLayout. The show
 * helpers each build a ToastInfo with a category, an icon and default text, then pass it to
 * showToast. showToast drops a toast whose category is already pending, records the accepted one
 * in pendingToasts and hands it to inflateToastView. inflateToastView fills in and fades in the
 * view, then schedules animateOut after durationMs when that is positive. These calls add views
 * and change the shared, unsynchronised list, so they belong on the UI thread.
 */
package com.evsatro.evsatro.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.FragmentActivity
import app.callbacks.ClickDispatcher
import app.callbacks.CloseNavigationAction
import app.callbacks.ToastAnimationListener
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ToastsLayout
import com.telkomsigma.mobilecloudbisnis.R

object Toasts {
    /**
     * Read once, when the object is first touched, so appContext must be ready by then; the same
     * value is used for the start, end and bottom margins of every toast.
     */
    val toastMargin = appContext.resources.getDimensionPixelSize(R.dimen.toast_margin)

    /**
     * Each category allows one pending toast at a time, and its ordinal becomes the view tag, so
     * reordering the entries changes the tags existing code may compare against.
     */
    enum class Category {
        ERROR,
        SUCCESS,
        NO_CONNECTION,
        COPIED,
        CTA_STORAGE,
        CTA_RESTORE
    }

    /**
     * A durationMs of 0 or less means no automatic dismissal, an imgResId of 0 hides the icon, and
     * a non-null cta shows the arrow.
     */
    data class ToastInfo(
        val category: Category,
        val durationMs: Long = 2000L,
        val imgResId: Int = 0,
        val title: String,
        val subtitle: String? = null,
        val cta: (() -> Unit)? = null,
    )

    /**
     * Each toast that finds a toasts layout is recorded here before its view exists, so its
     * category counts as pending; one that finds no layout (the activity is null or finishing, or
     * has none) is not recorded. While three toasts show, it waits here for one of them to go.
     */
    val pendingToasts = ArrayList<ToastInfo>()

    /**
     * The duplicate check runs before the activity is checked. For example, while an ERROR toast
     * is pending, a second showError with a different title returns silently.
     */
    fun showToast(activity: Activity?, toastInfo: ToastInfo) {
        // Only one toast per category at a time
        if (pendingToasts.any { it.category == toastInfo.category }) return

        /**
         * A null or finishing activity, or one without toasts_layout, ends the chain with nothing
         * shown and nothing recorded.
         */
        activity
            ?.let { if (it.isFinishing) null else it }
            ?.findViewById<ToastsLayout>(R.id.toasts_layout)
            ?.let { toastsLayout ->
                pendingToasts.add(toastInfo)
                inflateToastView(toastsLayout, toastInfo)
            }
    }

    /**
     * Nothing happens for a null layout, or when the layout already holds three or more children
     * of any kind.
     */
    fun inflateToastView(toastsLayout: ToastsLayout?, toastInfo: ToastInfo) {
        toastsLayout?.let { toastsLayout_ ->
            // At most three toasts are shown at once
            if (toastsLayout_.childCount < 3) {
                val inflater =
                    toastsLayout_.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated with no parent, so the root's XML layout params are not applied; the
                // params built below are given at addView instead.
                val toastView = inflater.inflate(R.layout.toast_view, null)
                toastView.findViewById<AppCompatTextView>(R.id.toast_title).text = toastInfo.title
                toastView.findViewById<AppCompatTextView>(R.id.toast_subtitle).apply {
                    setVisibleOrGone(!toastInfo.subtitle.isNullOrEmpty())
                    text = toastInfo.subtitle
                }
                // The extra spacing, 6dp above the title and 7dp below the subtitle, applies only
                // when there is a subtitle; dpToPx converts it to pixels.
                if (!toastInfo.subtitle.isNullOrEmpty()) {
                    toastView.findViewById<AppCompatTextView>(R.id.toast_title)
                        .setPadding(0, dpToPx(6), 0, 0)
                    toastView.findViewById<AppCompatTextView>(R.id.toast_subtitle)
                        .setPadding(0, 0, 0, dpToPx(7))
                }
                // With imgResId 0 the icon is gone, so setImageResource is never called with 0.
                toastView.findViewById<AppCompatImageView>(R.id.toast_icon).apply {
                    setVisibleOrGone(toastInfo.imgResId != 0)
                    if (isVisible()) {
                        setImageResource(toastInfo.imgResId)
                    }
                }

                toastView.findViewById<AppCompatImageView>(R.id.toast_arrow).apply {
                    setVisibleOrGone(toastInfo.cta != null)
                }

                // The whole toast view is the click target; the click handling itself lives in
                // ClickDispatcher.
                toastView.setOnClickListener(ClickDispatcher(toastInfo, 1, toastsLayout_))

                val layoutParams = LinearLayoutCompat.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = toastMargin
                    marginEnd = toastMargin
                    bottomMargin = toastMargin
                }

                // For example, a SUCCESS toast gets tag 1, which lets its view be matched back to
                // a category.
                toastView.tag = toastInfo.category.ordinal
                // Index 0 places the newest toast first in the layout's child order.
                toastsLayout_.addView(toastView, 0, layoutParams)
                // Alpha starts at 0 so the 500 fade to full opacity begins from invisible.
                toastView.alpha = 0f
                animateAlpha(toastView, 1f, 500)
                toastInfo.apply {
                    if (durationMs > 0L) {
                        // View.getHandler returns null when the layout is not attached; in that
                        // case no dismissal is scheduled and the toast stays.
                        toastsLayout_.handler?.postDelayed({
                            animateOut(toastView, toastInfo, toastsLayout_)
                        }, durationMs)
                    }
                }
            }
        }
    }

    /**
     * A null view is ignored. The height is read before the animation starts and passed with the
     * layout and info to ToastAnimationListener, which receives each 1-to-0 update.
     */
    fun animateOut(
        toastView: View?,
        toastInfo: ToastInfo,
        toastsLayout: ToastsLayout,
    ) {
        toastView?.let { view ->
            val animator = ValueAnimator.ofFloat(1f, 0f)
            val h = view.height
            animator.duration = 500
            animator.addUpdateListener(ToastAnimationListener(view, h, toastsLayout, toastInfo))
            // The view is hidden at once, so the animator's values act on it only through the
            // listener.
            view.alpha = 0f
            animator.start()
        }
    }

    /**
     * A null title falls back to the try-again string; the toast lasts 2000 ms unless another
     * duration is passed.
     */
    fun showError(
        activity: FragmentActivity?,
        title: String? = null,
        subtitle: String? = null,
        duration: Long = 2000L,
        cta: (() -> Unit)? = null,
    ) {
        val toastInfo = ToastInfo(
            category = Category.ERROR,
            durationMs = duration,
            imgResId = R.drawable.ic_toast_warning,
            title = title ?: getString2(R.string.l_notification_tryAgain),
            subtitle = subtitle,
            cta = cta
        )
        showToast(activity, toastInfo)
    }

    /**
     * Fixed 2000 ms toast with the offline title and try-again subtitle, and no cta, so no arrow
     * is shown.
     */
    fun showOfflineError(activity: Activity?) {
        val toastInfo = ToastInfo(
            category = Category.NO_CONNECTION,
            durationMs = 2000L,
            imgResId = R.drawable.ic_toast_no_connection,
            title = getString2(R.string.l_notification_offlineError),
            subtitle = getString2(R.string.l_common_tryAgainNote)
        )
        showToast(activity, toastInfo)
    }

    /**
     * A durationMs of 0 keeps this toast until something else removes it. With onStorageCta false
     * there is neither subtitle nor cta; when true, the subtitle defaults to the upgrade string.
     */
    fun showStorageCta(
        activity: FragmentActivity,
        title: String? = null,
        subtitle: String? = null,
        onStorageCta: Boolean = true,
    ) {
        val toastInfo = ToastInfo(
            category = Category.CTA_STORAGE,
            durationMs = 0L,
            imgResId = R.drawable.ic_toast_warning,
            title = title ?: getString2(R.string.l_notification_spaceError),
            subtitle = if (onStorageCta) subtitle ?: getString2(R.string.l_common_upgrade) else null,
            cta = if (onStorageCta) CloseNavigationAction(activity) else null
        )
        showToast(activity, toastInfo)
    }

    fun showSuccess(
        activity: FragmentActivity?,
        title: String? = null,
    ) {
        // Uses the same 2000 ms default as the other helpers.
        showSuccessWithDuration(activity, title, 2000)
    }

    fun showSuccessWithDuration(
        activity: FragmentActivity?,
        title: String? = null,
        duration: Long,
    ) {
        // No subtitle and no cta, so only the title and the success icon appear.
        val toastInfo = ToastInfo(
            category = Category.SUCCESS,
            durationMs = duration,
            imgResId = R.drawable.ic_toast_success,
            title = title ?: getString2(R.string.l_common_successStatus)
        )
        showToast(activity, toastInfo)
    }
}
