/*
 * Dialog button handler whose result depends only on kind, never on which button was pressed,
 * since the index i is not read. A kind outside 0 to 2 matches no branch, and the click then has
 * no effect.
 */
package app.recording

import android.content.DialogInterface
import com.ee.fakeproof.RecordFragment

/**
 * Kinds 0, 1 and 2 all finish the activity hosting the RecordFragment owner.
 */
class CameraErrorDialogListener(val kind: Int, val owner: Any): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        val owner = this.owner

        when (this.kind) {
            0 -> {
                // Casting fails with ClassCastException if the owner is not a RecordFragment.
                val recordFragment = owner as RecordFragment

                val activity = recordFragment.activity

                // activity is null once the fragment is detached from its host, and then the click
                // is dropped instead of throwing.
                if (activity != null) {
                    activity.finish()
                }
            }
            1 -> {
                val recordFragment = owner as com.ee.fakeproof.RecordFragment
                val recordFragment1 = recordFragment

                val activity = recordFragment1.activity

                if (activity != null) {
                    activity.finish()
                }
            }
            2 -> {
                val recordFragment = owner as com.ee.fakeproof.RecordFragment
                val recordFragment1 = recordFragment

                val activity = recordFragment1.activity

                if (activity != null) {
                    activity.finish()
                }
            }
        }
    }
}
