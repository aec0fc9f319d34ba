/*
 * Handles a click by casting the target to the fragment type that matches the action index: 0
 * opens OpenActivity from a RecordFragment, and 1 shares a VerificationFragment's file as MP4
 * video through a chooser.
 */
package app.recording

import android.content.Intent
import android.net.Uri
import android.view.View
import com.ee.fakeproof.OpenActivity
import com.ee.fakeproof.RecordFragment
import java.io.File

// Click listener that dispatches to one of several targets, selected by the action index.
class FragmentClickListener(@JvmField val action: Int, @JvmField val target: Any) :
    View.OnClickListener {
    override fun onClick(clickedView: View) {
        when (action) {
            // The cast throws ClassCastException if the target does not match the action; any
            // other action index does nothing.
            0 -> (target as RecordFragment).let { fragment ->
                fragment.startActivity(
                    Intent(
                        fragment.requireActivity(),
                        OpenActivity::class.java,
                    ),
                )
            }

            1 -> (target as VerificationFragment).let { fragment ->
                val uri = Uri.fromFile(File(fragment.fullPath))
                val intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Grants the receiving app read access to the shared URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setDataAndType(uri, "video/mp4")
                }
                fragment.startActivity(
                    Intent.createChooser(intent, "Send recording to"),
                )
            }

        }
    }
}
