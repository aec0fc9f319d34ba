/*
 * Tells the server over HTTPS that a recording has stopped, sending its id, stop time, hash and
 * both signatures in a POST body. Any reply starting with "OK" counts as success. Failures are
 * only logged and nothing is reported back to the fragment. run does blocking network I/O, so it
 * must not run on the main thread.
 */
package app.recording

import android.util.Log
import app.recording.QueryStringBuilder.TAG
import app.recording.QueryStringBuilder.buildQueryString
import com.ee.fakeproof.RecordFragment
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ServerStopRecordingTask(
    val recordingId: String,
    val stopTimestamp: Long,
    val recordingHash: String,
    val appSignature: String,
    val userSignature: String,
    val fragment: RecordFragment,
): Runnable {
    override fun run() {
        var serverSuccess = false
        // An empty id skips the request and falls through to the failure log.
        if (recordingId == "") {
            Log.e(TAG, "serverStop: recordingId is not set?")
        } else {
            try {
                val firebaseUrl =
                    "https://api.service.example/post/stop_recording"
                val url = URL(firebaseUrl)
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                // doOutput must be set before outputStream is opened, or no request body can be
                // sent.
                conn.doOutput = true
                val out = OutputStreamWriter(conn.outputStream)

                out.write(
                    buildQueryString(
                        mapOf(
                            "recording_id" to recordingId,
                            "stop_timestamp" to stopTimestamp.toString(),
                            "recording_hash" to recordingHash,
                            "app_signature" to appSignature,
                            "user_signature" to userSignature,
                        )
                    )
                )
                out.flush()

                // Reading the reply waits for the server, and an error status throws into the
                // catch below.
                val resp = conn.inputStream.bufferedReader().readText()
                Log.d(TAG, "serverStop: read reply $resp")
                if (!resp.startsWith("OK")) {
                    Log.e(TAG, "serverStop: didn't get OK from server! (got: $resp)")
                } else {
                    serverSuccess = true
                }
            } catch (e: Throwable) {
                Log.e(TAG, "serverStop: exception ${e.message}")
            }
        }
        // One log line covers all three failure paths: a missing id, a non-OK reply and an
        // exception.
        if (!serverSuccess) {
            Log.e("RecordFragment", "Server request to stop recording ${fragment.lastFileName} failed!")
        }
    }

}
