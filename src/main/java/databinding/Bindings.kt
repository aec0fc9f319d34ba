/*
 * Plain holders that group a screen's root view with the child views its code uses; they are built
 * by hand once the child views have been found by id, as RecordFragment does.
 */
package databinding

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

// The views each fragment looks up in its layout, in the order its constructor call gives them.

class RecordingListFragmentBinding(val root: LinearLayout, val recordingListTitle: TextView)

/**
 * username is the field that UsernameTakenRunnable marks with its error.
 */
class RegisterFragmentBinding(
    val root: ConstraintLayout,
    val button: Button,
    val loading: ProgressBar,
    val username: EditText,
)

class ViewRecordingFragmentBinding(val root: LinearLayout, val tabLayout: TabLayout, val viewPager: ViewPager2)

class ViewRecordingVideoFragmentBinding(
    val root: LinearLayout,
    val deleteButton: Button,
    val shareButton: Button,
    val verificationDetails: TextView,
    val verificationSummary: TextView,
    val videoView: VideoView,
    val videoView1: VideoView,
)

/**
 * RecordFragment builds this from its first five looked-up views and keeps the open button and
 * both preview surfaces as fields of its own.
 */
class RecordFragmentBinding(
    val root: ConstraintLayout,
    val recordToggle: ToggleButton,
    val switchCameraButton: Button,
    val closeButton: Button,
    val settingsButton: Button,
    val statusText: TextView,
)
