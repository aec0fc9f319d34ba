/*
 * Finishes the RecordFragment's activity for kind 0 and kind 1 alike. Any other kind ignores the
 * click, and a detached fragment does nothing.
 */
package app.recording

import android.content.DialogInterface
import com.ee.fakeproof.RecordFragment

class DialogActionListener(
    val kind: Int,
    val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                (target as RecordFragment).activity?.finish()
            }
            1 -> {
                (target as RecordFragment).activity?.finish()
            }
        }
    }
}
