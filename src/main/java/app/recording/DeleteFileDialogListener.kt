/*
 * Handles a confirmed dialog by kind: 0 finishes the recording screen's activity, and 1 deletes
 * the verified file and goes back. Other kinds do nothing.
 */
package app.recording

import android.content.DialogInterface
import com.ee.fakeproof.RecordFragment
import java.io.File

class DeleteFileDialogListener(
    val kind: Int,
    val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                (target as RecordFragment).activity?.finish()
            }
            1 -> {
                val fragment = (target as VerificationFragment)
                File(fragment.fullPath).delete()
                // Back navigation leaves the screen that showed the file just removed.
                fragment.activity?.onBackPressed()
            }
        }
    }
}
