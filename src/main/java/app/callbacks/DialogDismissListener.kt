/*
 * Dismiss listener that calls onDismissed only while the shared flag is still false, meaning no
 * DialogClickListener holding the same Ref.BooleanRef has run. Both kinds run identical code, and
 * a null callback does nothing.
 */
package app.callbacks

import android.content.DialogInterface
import com.evsatro.evsatro.ui.Dialogs
import kotlin.jvm.internal.Ref

class DialogDismissListener(
    val positiveClicked: Ref.BooleanRef,
    val callback: Dialogs.DialogCallback?,
    val kind: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                if (!positiveClicked.element) {
                    callback?.onDismissed()
                }
            }
            else -> {
                if (!positiveClicked.element) {
                    callback?.onDismissed()
                }
            }
        }
    }
}
