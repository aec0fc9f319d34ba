/*
 * Handles a click by casting the target to the fragment type that matches the action index. Action
 * 0 starts a recording on a RecordFragment: it opens a MediaMuxer, adds the metadata, sensor and
 * location tracks, starts the audio and video encoders and camera requests, then posts background
 * tasks. Action 1 starts a username check on a RegisterFragment. Any other value asks for
 * confirmation before deleting a VerificationFragment's recording.
 */
package app.recording

import android.hardware.camera2.CameraDevice
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.jobs.SetupTask
import com.ee.fakeproof.RecordFragment
import com.ee.fakeproof.RegisterFragment

// Click listener that dispatches to one of several targets, selected by the action index.
class RecordingClickListener(@JvmField val action: Int, @JvmField val target: Any) :
    View.OnClickListener {
    override fun onClick(clickedView: View) {
        when (action) {
            0 -> (target as RecordFragment).let { fragment ->
                val binding = fragment.binding!!
                // The toggle has already flipped when the click arrives, so unchecked means the
                // user is turning recording off.
                if (!binding.recordToggle.isChecked) {
                    fragment.stopRecording()
                    return
                }
                // A previous recording's muxer is still finishing, so a new one cannot start yet;
                // the toggle is reset to match.
                if (fragment.finalizing) {
                    Log.e("RecordFragment", "Muxer is still stopping")
                    binding.recordToggle.isChecked = false
                    return
                }

                Log.d("RecordFragment", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Record!")

                // Disable the switch camera button.
                binding.switchCameraButton.isEnabled = false
                // Disable the close button.
                binding.closeButton.isEnabled = false

                // Create file name.
                fragment.lastFileName = fragment.createFileName()

                // Init file writer.
                fragment.muxer = MediaMuxer(
                    "${fragment.moviesDirectory.path}/${fragment.lastFileName}.mp4",
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                )

                val metadataFormat = MediaFormat().apply {
                    setString(MediaFormat.KEY_MIME, "application/metadata")
                }
                // Add the metadata track to the muxer.
                if (fragment.muxer == null)
                    Log.e("RecordFragment", "Muxer null adding metadata format!")
                // MediaMuxer numbers tracks in the order they are added, starting at 0; -1 stands
                // in when the muxer is null.
                fragment.metadataTrackIndex = fragment.muxer?.addTrack(metadataFormat) ?: -1
                Log.d("RecordFragment", "verify metadataTrackIndex ${fragment.metadataTrackIndex}")
                // The metadata track must be the first track added, index 0, or recording is
                // abandoned with the toggle turned off.
                if (fragment.metadataTrackIndex != 0) {
                    Log.e(
                        "RecordFragment",
                        "Metadata track index is ${fragment.metadataTrackIndex}, this is broken!",
                    )
                    binding.recordToggle.isChecked = false
                    return
                }

                // Init and add sensor track to muxer.
                if (fragment.preferences.getBoolean("record_sensors", true)) {
                    val sensorFormat = MediaFormat().apply {
                        setString(MediaFormat.KEY_MIME, "application/sensor")
                    }
                    if (fragment.muxer == null)
                        Log.e("RecordFragment", "Muxer null adding sensor format!")
                    fragment.sensorTrackIndex = fragment.muxer?.addTrack(sensorFormat)
                        ?: -1
                    Log.d("RecordFragment", "verify sensorTrackIndex ${fragment.sensorTrackIndex}")
                }

                // Init and add location track to muxer.
                if (fragment.preferences.getBoolean("record_location", true)) {
                    val locationFormat = MediaFormat().apply {
                        setString(MediaFormat.KEY_MIME, "application/location")
                    }
                    if (fragment.muxer == null)
                        Log.e("RecordFragment", "Muxer null adding location format!")
                    fragment.locationTrackIndex = fragment.muxer?.addTrack(locationFormat)
                        ?: -1
                    Log.d("RecordFragment", "verify locationTrackIndex ${fragment.locationTrackIndex}")
                }

                // Audio recording.
                if (fragment.preferences.getBoolean("record_audio", true)) {
                    // Add audio track to muxer.
                    val audioFormat = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        fragment.AUDIO_SAMPLERATE,
                        1,
                    )
                    audioFormat.setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    audioFormat.setInteger(
                        MediaFormat.KEY_CHANNEL_COUNT,
                        1,
                    )
                    audioFormat.setInteger(
                        MediaFormat.KEY_CHANNEL_MASK,
                        AudioFormat.CHANNEL_IN_MONO,
                    )
                    audioFormat.setInteger(
                        MediaFormat.KEY_BIT_RATE,
                        64000,
                    )

                    val audioEncoder = fragment.audioEncoder
                    // reset returns the shared encoder to its uninitialized state so it can be
                    // configured again after an earlier recording. setCallback comes before
                    // configure so the codec runs in asynchronous mode and reports its buffers
                    // through audioCodecCallback on audioCodecHandler.
                    audioEncoder.reset()
                    audioEncoder.setCallback(
                        fragment.audioCodecCallback,
                        fragment.audioCodecHandler,
                    )
                    audioEncoder.configure(
                        audioFormat,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE,
                    )
                    audioEncoder.start()
                    // audioRecord may be null, in which case no capture starts even though the
                    // encoder is running.
                    fragment.audioRecord?.startRecording()
                }

                // Video recording.
                if (fragment.preferences.getBoolean("record_video", true)) {
                    // The encoder is started before the capture request that feeds
                    // videoInputSurface is issued.
                    fragment.setupVideoCodec()
                    fragment.videoEncoder.start()
                    // The record-template request sends each frame to both the preview surface and
                    // videoInputSurface. Setting it as the repeating request replaces any earlier
                    // repeating request on the session. If the device or request is null, no
                    // request is sent.
                    val claim = fragment.cameraDevice
                        ?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        ?.apply {
                            addTarget(fragment.surfaceView.holder.surface)
                            addTarget(fragment.videoInputSurface)
                        }
                        ?.build()
                    if (claim != null) {
                        fragment.cameraCaptureSession?.setRepeatingRequest(
                            claim,
                            null,
                            fragment.cameraHandler,
                        )
                    }
                }

                // Second video recording.
                if (fragment.preferences.getBoolean("record_video1", false) && fragment.cameraDevice1 != null) {
                    fragment.setupVideoCodec1()
                    fragment.videoEncoder1.start()
                    val claim = fragment.cameraDevice1
                        ?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                        ?.apply {
                            addTarget(fragment.surfaceView1.holder.surface)
                            addTarget(fragment.videoInputSurface1)
                        }
                        ?.build()
                    if (claim != null) {
                        fragment.cameraCaptureSession1?.setRepeatingRequest(
                            claim,
                            null,
                            fragment.cameraHandler1,
                        )
                    }
                }

                // With a default of "", null is returned only if a null value is stored under this
                // key.
                val username = fragment.preferences.getString("username", "")
                if (username == null) {
                    Log.e("RecordFragment", "Username is null!")
                } else {
                    // Setup runs on the network handler and the recording task on the housekeeping
                    // handler, so neither runs on the UI thread.
                    fragment.networkHandler.post(SetupTask(fragment, 2, username))
                }
                fragment.housekeepingHandler.post(RecordingTask(fragment, 2))
            }

            // Passes the current text of the username field to the fragment's check.
            1 -> (target as RegisterFragment).let { fragment ->
                val binding = fragment.binding!!
                fragment.startUsernameCheck(
                    binding.username.text.toString(),
                )
            }

            else -> (target as VerificationFragment).let { fragment ->
                AlertDialog.Builder(
                    fragment.activity
                        ?: throw IllegalStateException("Activity cannot be null"),
                )
                    .setMessage("Are you sure you want to delete this recording?")
                    .setPositiveButton(
                        "Delete",
                        DeleteFileDialogListener(
                            1,
                            fragment,
                        ),
                    )
                    .setNegativeButton("Cancel", DialogClickListener())
                    .create()
                    .show()
            }
        }
    }
}
