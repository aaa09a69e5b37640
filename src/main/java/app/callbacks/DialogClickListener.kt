/*
 * Click listener that sets the shared flag to true and then calls onPositiveClick. If the same
 * Ref.BooleanRef is given to DialogDismissListener, its dismiss callback is skipped. Both kinds
 * run identical code, and a null callback does nothing.
 */
package app.callbacks

import android.content.DialogInterface
import com.evsatro.evsatro.ui.Dialogs
import kotlin.jvm.internal.Ref

class DialogClickListener(
    val positiveClicked: Ref.BooleanRef,
    val callback: Dialogs.DialogCallback?,
    val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                positiveClicked.element = true
                callback?.onPositiveClick()
            }
            else -> {
                positiveClicked.element = true
                callback?.onPositiveClick()
            }
        }
    }
}
