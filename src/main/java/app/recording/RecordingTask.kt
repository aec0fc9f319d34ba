/*
 * Runnable that performs one of several record-screen jobs on the given RecordFragment, chosen by
 * kind. Kinds 0 and 1 just refresh the fragment's status. Kind 2 waits until the fragment's muxer
 * has every required track, then starts it, marks the fragment as recording and writes the opening
 * metadata records. Every other kind opens the second camera. Kind 2 polls in a loop with sleeps,
 * so it blocks whichever thread runs it until the tracks are ready or the muxer is gone.
 */
package app.recording

import android.app.AlertDialog
import android.hardware.camera2.CameraAccessException
import android.location.Location
import android.os.SystemClock
import android.util.Log
import com.ee.fakeproof.RecordFragment
import androidx.core.content.ContextCompat

class RecordingTask(val fragment: RecordFragment, val kind: Int): Runnable {

    override fun run() {
        val fragment = this.fragment

        when (kind) {
            0 -> {
                val recordFragment = fragment
                recordFragment.updateStatus()
            }
            1 -> {
                val recordFragment = fragment
                recordFragment.updateStatus()
            }
            2 -> {
                val savedFragment = fragment

                // Wait until every enabled track has been added to the muxer
                while (true) {
                    // A track is required only if enabled. The metadata track is always required.
                    // The first video track is required only when record_video (default true) is
                    // set and cameraDevice exists, and the second only when record_video1 (default
                    // false) is set and cameraDevice1 exists. Audio, sensor and location tracks
                    // depend on their preferences alone. An index of -1 means the track has not
                    // been added yet. Preferences are reread on each pass, so turning a feature
                    // off during the wait releases it.
                    if (savedFragment.metadataTrackIndex != -1) {
                        if (!savedFragment.preferences.getBoolean("record_video", true) || savedFragment.cameraDevice == null || savedFragment.videoTrackIndex != -1) {
                            if (!savedFragment.preferences.getBoolean("record_video1", false) || savedFragment.cameraDevice1 == null || savedFragment.videoTrackIndex1 != -1) {
                                if (!savedFragment.preferences.getBoolean("record_audio", true) || savedFragment.audioTrackIndex != -1) {
                                    if (!savedFragment.preferences.getBoolean("record_sensors", true) || savedFragment.sensorTrackIndex != -1) {
                                        if (!savedFragment.preferences.getBoolean("record_location", true) || savedFragment.locationTrackIndex != -1) {
                                            Log.d("RecordFragment", "Starting muxer")
                                            savedFragment.muxer?.start()
                                            // Start time in microseconds on the elapsed-realtime
                                            // clock shifted by timeOffset; for example,
                                            // 5,000,000,000 ns with an offset of 0 gives
                                            // 5,000,000.
                                            savedFragment.muxerStartTimestamp = (SystemClock.elapsedRealtimeNanos() + savedFragment.timeOffset) / 1000

                                            var stringBuilder = StringBuilder()
                                            stringBuilder.append(">>>>>>> muxerStartTimestamp ")
                                            stringBuilder.append(savedFragment.muxerStartTimestamp)
                                            val timestamp = stringBuilder.toString()

                                            Log.d("RecordFragment", timestamp)
                                            // Set after the muxer has started and the start
                                            // timestamp is stored, so both are in place before the
                                            // flag is true.
                                            savedFragment.recording = true

                                            // A Location with only its elapsed-realtime time set
                                            // is handed to the fragment's listener right after
                                            // start, before any metadata record.
                                            val location = Location("")
                                            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos())

                                            val locationListener = savedFragment.locationListener
                                            locationListener.onLocationChanged(location)

                                            val username = savedFragment.preferences.getString("username", "")

                                            val version = "version:35"
                                            val bytes = version.toByteArray(Charsets.UTF_8)
                                            // The four metadata records are written in a fixed
                                            // order (version, recording_id, username,
                                            // start_timestamp), each as a UTF-8 key:value string.
                                            savedFragment.writeMetadata(bytes)

                                            stringBuilder = StringBuilder()
                                            stringBuilder.append("recording_id:")
                                            stringBuilder.append(savedFragment.lastFileName)
                                            val recordingId = stringBuilder.toString()
                                            val recordId = recordingId.toByteArray(Charsets.UTF_8)
                                            savedFragment.writeMetadata(recordId)

                                            stringBuilder = StringBuilder()
                                            stringBuilder.append("username:")
                                            stringBuilder.append(username)
                                            val usernameBytes = stringBuilder.toString().toByteArray(Charsets.UTF_8)
                                            savedFragment.writeMetadata(usernameBytes)

                                            stringBuilder = StringBuilder()
                                            stringBuilder.append("start_timestamp:")
                                            stringBuilder.append(savedFragment.lastTimestamp)
                                            val timestampString = stringBuilder.toString()
                                            val timestampToBytes = timestampString.toByteArray(Charsets.UTF_8)
                                            savedFragment.writeMetadata(timestampToBytes)
                                            return
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reached only while some required track is still missing. If the muxer is
                    // gone, the wait stops without starting anything; otherwise the check repeats
                    // every 10 ms.
                    if (savedFragment.muxer == null) {
                        Log.e("RecordFragment", "Muxer is null!?")
                        return
                    }
                    Thread.sleep(10L)
                }
            }
            else -> {
                // Any kind other than 0, 1 or 2 sets up the second camera, and only when
                // record_video1 is enabled.
                val recordFragment = fragment

                val record1 = recordFragment.preferences.getBoolean("record_video1", false)

                if (record1) {
                    Log.d("RecordFragment", ">>> setupCamera1")

                    val context = recordFragment.requireActivity().getApplicationContext()
                    val permission = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA")
                    // Any result other than PERMISSION_GRANTED (0) shows a dialog that cannot be
                    // cancelled, and the camera is not opened.
                    if (permission != 0) {
                        AlertDialog.Builder(recordFragment.activity)
                            .setTitle("No second camera permission!")
                            .setMessage("You may need to grant this app permissions to use the second camera.")
                            .setCancelable(false)
                            .create()
                            .show()
                        return
                    }

                    val cameraList = recordFragment.cameraManager.getCameraIdList()
                    // The second camera is the entry at index 1 of the id list, so fewer than two
                    // ids means there is none to open.
                    if (cameraList.size < 2) {
                        val sb = StringBuilder()
                        sb.append("cameraManager.cameraIdList.size is ")
                        sb.append(recordFragment.cameraManager.getCameraIdList().size)
                        Log.e("RecordFragment", sb.toString())
                        return
                    }

                    val camera = recordFragment.cameraManager.getCameraIdList()
                    // For ids ["0", "1", "2"] this picks "1".
                    val cId = camera[1]

                    val sb = StringBuilder()
                    sb.append("cameraId1 ")
                    sb.append(cId)
                    val info = sb.toString()
                    Log.d("RecordFragment", info)

                    try {
                        // The result of opening arrives later, through cameraStateCallback1 on
                        // cameraHandler1.
                        recordFragment.cameraManager.openCamera(cId, recordFragment.cameraStateCallback1, recordFragment.cameraHandler1)
                    } catch (cameraAccessException: CameraAccessException) {
                        val errorString = StringBuilder().append("CameraAccessException in setupCamera1 ").append(cameraAccessException).append(", preventatively disabling second camera").toString()
                        Log.e("RecordFragment", errorString)
                        // Turning record_video1 off also stops a kind 2 wait from expecting the
                        // second video track, because that loop rereads this preference. apply
                        // updates the in-memory value at once and saves it to disk in the
                        // background.
                        recordFragment.preferences.edit().putBoolean("record_video1", false).apply()
                    }
                }
            }
        }
    }
}
