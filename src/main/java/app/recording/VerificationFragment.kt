/*
 * Fragment that plays a recorded file and shows its verification progress, reading the file path
 * and all results from the parent ViewRecordingFragment's verification object. onCreateView binds
 * six required child views. onViewCreated wires the buttons and players and shows the second
 * player only when the file has more than one video track. onResume starts two self-repeating UI
 * updates: updateSummary and updateDetails each re-post themselves every 100 ms until the statuses
 * they watch reach 3. Both return early once the view is gone, so queued repeats end after
 * onDestroyView.
 */
package app.recording

import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.ee.fakeproof.R
import com.ee.fakeproof.ViewRecordingFragment
import databinding.ViewRecordingVideoFragmentBinding
import androidx.viewbinding.ViewBindings
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class VerificationFragment: Fragment() {

    lateinit var fullPath: String

    /**
     * Non-null only between onCreateView and onDestroyView; the methods that use it assert
     * non-null, so calling them outside that window throws.
     */
    var binding: ViewRecordingVideoFragmentBinding? = null

    var videoController: MediaController? = null
    var secondVideoController: MediaController? = null

    companion object {
        const val ZERO = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be hosted as a child of a ViewRecordingFragment: requireParentFragment throws when
        // there is no parent, and the cast throws when the parent is another type.
        val viewRecordingFragment = requireParentFragment() as ViewRecordingFragment
        val verification = viewRecordingFragment.getVerification()
        this.fullPath = verification.fullPath
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.view_recording_video_fragment, container, false)

        // idVar always holds the id being looked up, so when a lookup returns null the message
        // below names that view; for example, a missing share_button leaves idVar at
        // R.id.share_button.
        var idVar = R.id.delete_button
        val deleteButton = ViewBindings.findChildViewById<View>(view, idVar) as Button?

        if (deleteButton != null) {
            idVar = R.id.share_button
            val shareButton = ViewBindings.findChildViewById<View>(view, idVar) as Button?

            if (shareButton != null) {
                idVar = R.id.verification_details
                val verificationDetails = ViewBindings.findChildViewById<View>(view, idVar) as TextView?

                if (verificationDetails != null) {
                    idVar = R.id.verification_summary
                    val verificationSummary = ViewBindings.findChildViewById<View>(view, idVar) as TextView?

                    if (verificationSummary != null) {
                        idVar = R.id.video_view
                        val videoView = ViewBindings.findChildViewById<View>(view, idVar) as VideoView?

                        if (videoView != null) {
                            idVar = R.id.video_view1
                            val videoView1 = ViewBindings.findChildViewById<View>(view, idVar) as VideoView?

                            if (videoView1 != null) {
                                // The inflated root must be a LinearLayout, or this cast throws.
                                val verificationBinding = ViewRecordingVideoFragmentBinding(
                                    view as LinearLayout,
                                    deleteButton,
                                    shareButton,
                                    verificationDetails,
                                    verificationSummary,
                                    videoView,
                                    videoView1
                                )


                                this.binding = verificationBinding
                                return view
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the six lookups returned null.
        val missingId: String = view.getResources().getResourceName(idVar)
        throw NullPointerException("Missing required view with ID: ${missingId}")
    }

    override fun onDestroyView() {
        super.onDestroyView()

        this.binding = null
    }

    override fun onResume() {
        super.onResume()

        // Posting defers each first update until the current UI message finishes; from then on,
        // each method schedules its own repeats.
        this.binding!!.verificationSummary.post {
            updateSummary()
        }

        this.binding!!.verificationDetails.post {
            updateDetails()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = this.binding!!

        val recordingClickListener = RecordingClickListener(2, this)
        binding.deleteButton.setOnClickListener(recordingClickListener)

        val fragmentClickListener = FragmentClickListener(1, this)
        binding.shareButton.setOnClickListener(fragmentClickListener)

        binding.videoView.setVideoPath(this.fullPath)
        // A MediaController anchored to the main player supplies its playback controls.
        this.videoController = MediaController(requireContext()).apply { setAnchorView(binding.videoView) }
        binding.videoView.setMediaController(this@VerificationFragment.videoController)

        // The extractor is used only to count video tracks and is released on both the failure and
        // success paths.
        val mediaExtractor = MediaExtractor()

        try {
            mediaExtractor.setDataSource(this.fullPath)
        } catch (ioe: IOException) {
            // If the file cannot be opened, both players are hidden and neither is started.
            Log.e("f0", "Error setting data source ${this.fullPath}")
            mediaExtractor.release()
            binding.videoView.setVisibility(View.GONE)
            binding.videoView1.setVisibility(View.GONE)
            return
        }

        val trackCount = mediaExtractor.getTrackCount()
        var vidTrackCount = 0

        for (i in 0 until trackCount) {
            val mimeType = mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)

            if (mimeType?.startsWith("video")!!) {
                vidTrackCount++
            }
        }
        mediaExtractor.release()

        // A second video track holds the recording of the second camera
        if (vidTrackCount > 1) {
            binding.videoView1.setVideoPath(this.fullPath)
            val mutePreparedListener = MutePreparedListener()
            binding.videoView1.setOnPreparedListener(mutePreparedListener)

            this.secondVideoController = MediaController(requireContext()).apply {
                this.setAnchorView(binding.videoView1)
            }

            binding.videoView1.setMediaController(this.secondVideoController)
            binding.videoView1.start()
        } else {
            binding.videoView1.setVisibility(View.GONE)
        }

        binding.videoView.start()
    }

    /**
     * Runs both updates once right away; while checks are still pending, each call starts its own
     * additional chain of 100 ms repeats.
     */
    fun refresh() {
        updateSummary()
        updateDetails()
    }

    fun updateDetails() {
        // Fragment.getView is null before onCreateView and after onDestroyView, which ends any
        // queued repeat.
        if (view == null) {
            return
        }

        val viewRecordingFragment: ViewRecordingFragment = this.requireParentFragment() as ViewRecordingFragment
        val verification = viewRecordingFragment.getVerification()

        val binding = this.binding!!
        // Keep refreshing until both checks are done
        if (verification.signatureStatus != 3 || verification.safetyNetStatus != 3) {
            binding.verificationDetails.postDelayed(Runnable {
                updateDetails()
            }, 100L)
        }

        var annotatedText = ""
        val response = verification.safetyNetResponse

        // RecordingId and Username are struck through unless the response contains the matching
        // OK_ token anywhere in its text.
        if (response.contains("OK_RECORDING")) {
            annotatedText += "<b>RecordingId:</b> ${htmlText(verification.recordingId)}"
        } else {
            annotatedText += "<b>RecordingId:</b> <span style=\"text-decoration: line-through;\">${htmlText(verification.recordingId)}</span>"
        }

        annotatedText = "$annotatedText<br>"

        if (response.contains("OK_USERNAME")) {
            annotatedText += "<b>Username:</b> ${htmlText(verification.username)}"
        } else {
            annotatedText += "<b>Username:</b> <span style=\"text-decoration: line-through;\">${htmlText(verification.username)}</span>"
        }

        if (verification.mockLocation) {
            annotatedText += "<span style=\"background-color:red\">Mock location detected</span><br>"
        }

        annotatedText = "$annotatedText<br>"

        val standardDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Timestamps are in seconds and are scaled to milliseconds for Date; for example, 90
        // becomes 90,000 ms. SimpleDateFormat here uses the device's default time zone and locale.
        val formattedStartTime = standardDateFormat.format(Date(verification.startTimestamp * 1000L))
        annotatedText += "<b>Start time:</b> $formattedStartTime"

        annotatedText = "$annotatedText<br>"

        val formattedEndTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(verification.stopTimestamp * 1000L))
        annotatedText += "<b>End time:</b> $formattedEndTime"
        annotatedText = "$annotatedText<br>"

        // There are four cases. No signature and no OTS timestamp shows a red Not present. No
        // signature with an OTS timestamp shows a checking note. The exact text no attestation yet
        // shows yellow, and any other signature is shown escaped on green.
        if (verification.userSignature == "") {
            annotatedText += if (verification.otsTimestamp == "") {
                "<b>OpenTimestamp:</b> <span style=\"background-color:red\">Not present</span>"
            } else {
                "<b>OpenTimestamp:</b> ...checking for attestation..."
            }
        } else {
            annotatedText += if (verification.userSignature != "no attestation yet") {
                "<b>OpenTimestamp:</b> <span style=\"background-color:green\">${htmlText(verification.userSignature)}</span>"
            } else {
                "<b>OpenTimestamp:</b> <span style=\"background-color:yellow\">not yet confirmed</span>"
            }
        }

        annotatedText = "$annotatedText<br>"
        annotatedText += "<b>FakeProof Server Attestations:</b><br>"
        // Tokens are split on single spaces and sorted by string order, so the listed order stays
        // the same between passes whatever order the server sends.
        val sortedList = response.split(" ").sorted()

        for (token in sortedList) {
            var stringBuilder = StringBuilder()

            for (j in 0 until token.length) {
                val ch = token[j]

                // Only letters and underscores survive: OK_USERNAME, becomes OK_USERNAME, and a
                // token of digits becomes empty and is skipped. This also keeps HTML characters
                // out of the markup.
                if (ch.isLetter() || ch == '_') {
                    stringBuilder.append(ch)
                }
            }

            val filteredString = stringBuilder.toString()
            if (!(filteredString.isEmpty())) {
                // Filtered tokens longer than 50 characters are dropped; the rest are green when
                // they start with OK and red otherwise.
                if (filteredString.length <= 50) {
                    annotatedText += "&nbsp&nbsp<span style=\"background-color:"
                    annotatedText = if (filteredString.startsWith("OK")) {
                        "${annotatedText}green\">"
                    } else {
                        "${annotatedText}red\">"
                    }
                    annotatedText = "$annotatedText$filteredString</span><br>"
                }
            }
        }

        binding.verificationDetails.setText(Html.fromHtml(annotatedText))
    }

    /**
     * Escapes markup characters so a value such as a<b shows as text; a null value becomes the
     * string null.
     */
    private fun htmlText(value: Any?): String = TextUtils.htmlEncode(value.toString())

    fun updateSummary() {
        if (view == null) {
            return
        }

        val recordingHelper = requireParentFragment() as ViewRecordingFragment
        val verification = recordingHelper.getVerification()
        val binding = this.binding!!

        // Only signatureStatus controls the summary's repeats, unlike updateDetails, which also
        // waits for safetyNetStatus.
        if (verification.signatureStatus != 3) {
            binding.verificationSummary.postDelayed(Runnable {
                updateSummary()
            }, 100L)
        }

        // The first matching state wins, so a running read shows progress even if later statuses
        // are already set.
        val text = when {
            verification.verifyState == MediaVerifier.VerifyState.START -> {
                // Progress is bytesRead times 100 divided by fileSize in whole percent, so 512 of
                // 2048 bytes gives 25%. A fileSize of 0 shows Opening file instead, which avoids
                // dividing by zero.
                val unit = if (verification.fileSize == 0L) "Opening file" else "${(verification.bytesRead * 100) / verification.fileSize}%"
                "Verification: Processing... $unit"
            }
            verification.hashStatus == 2 ->
                "Verification: Checking server..."
            verification.signatureStatus == 2 ->
                "Verification: Scoring..."
            verification.signatureStatus == 3 -> {
                val seen = verification.score
                when {
                    // Score bands are: above 70 strong, 41 to 70 weak, 21 to 40 suspect, and 20 or
                    // below broken, so a score of exactly 70 is Weak. Only this final state sets a
                    // background color; earlier states leave the previous one in place.
                    seen > 70L -> {
                        binding.verificationSummary.setBackgroundColor(Color.GREEN)
                        "Verification: Summary: STRONG"
                    }
                    seen > 40L -> {
                        binding.verificationSummary.setBackgroundColor(Color.YELLOW)
                        "Verification: Summary: Weak"
                    }
                    seen > 20L -> {
                        binding.verificationSummary.setBackgroundColor(Color.rgb(255, 127, 80))
                        "Verification: Summary: Suspect"
                    }
                    else -> {
                        binding.verificationSummary.setBackgroundColor(Color.RED)
                        "Verification: Summary: Broken"
                    }
                }
            }
            else -> "Verification: "
        }

        binding.verificationSummary.text = text
    }
}
