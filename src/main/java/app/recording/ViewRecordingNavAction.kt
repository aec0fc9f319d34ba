/*
 * Navigation action from the recording list to the recording view screen, passing the file path as
 * a Bundle argument.
 */
package app.recording

import android.os.Bundle
import androidx.navigation.NavDirections
import com.ee.fakeproof.R

data class ViewRecordingNavAction(val fullPath: String) : NavDirections {
    override fun getActionId() = R.id.action_recordingListFragment_to_viewRecordingFragment
    override fun getArguments() = Bundle().apply {
        // The "fullPath" key must match the argument name the destination reads.
        putString("fullPath", fullPath)
    }

    override fun toString() = "ActionRecordingListFragmentToViewRecordingFragment(fullPath=$fullPath)"
}
