/*
 * Runs one job picked by kind and casts target to the type that job needs; a kind with no branch
 * does nothing. Kinds 3 and 4 act on the setup and registration fragments, and kinds 6 and 7 call
 * fragment methods. Kind 5 verifies a MediaVerifier in three stages, each gated by its own status
 * field, and then scores the server reply. Runs that share one verifier coordinate only through
 * those fields: when a stage's status reaches 3, runs polling it go on, and setting
 * signatureStatus to 3 publishes the final score.
 */
package tasks

import android.os.SystemClock
import android.util.Log

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.NavHostFragment

import com.ee.fakeproof.InitializeCryptoFragment
import com.ee.fakeproof.R
import com.ee.fakeproof.RegisterFragment

import app.recording.MediaVerifier
import app.recording.QueryStringBuilder
import app.recording.VerificationFragment
import app.recording.ViewRecordingMapFragment

import attestation.RunnableTask

import solver.VerifyStateMapper
import timestamping.OpenTimestamps
import timestamping.StreamDeserializationContext
import timestamping.Timestamp

import java.net.URL
import java.util.Base64

import javax.net.ssl.HttpsURLConnection

/**
 * Runnable that performs one of several posted tasks, chosen by [kind], on [target].
 *
 * @property kind selects the task
 * @property target object the task works on
 */
class DispatchRunnable(val kind: Int, val target: Any?) : Runnable {
	override fun run() {
		when (this.kind) {
			3 -> NavHostFragment.findNavController(this.target as InitializeCryptoFragment).navigate(
				ActionOnlyNavDirections(R.id.action_crypto_fragment_to_register_fragment))
			4 -> {
				// The bare cast smart-casts target for the next line; a null binding makes !!
				// throw.
				this.target as RegisterFragment
				val binding = this.target.binding
				binding!!.username.error = "No reply from server!"
			}
			// Three stages. For each, mapper result 0 claims it by setting 2. Result 1 polls every
			// 10 ms until another run sets 3, with no timeout. Result 2 skips it; for signatureStatus
			// that ends the whole run.
			5 -> {
				val target = this.target as MediaVerifier

				// status values: 2 marks a running step, 3 a finished one
				when (VerifyStateMapper.toState(target.signatureStatus)) {
					0 -> {
						target.signatureStatus = 2
					}
					1 -> {
						while (target.signatureStatus != 3) {
							SystemClock.sleep(10)
						}
					}
					2 -> {
						return
					}
				}

				// Labelled blocks let a stage exit with return@ and still reach the next stage,
				// unlike the plain return above.
				run otsCheck@{
					when (VerifyStateMapper.toState(target.safetyNetStatus)) {
						0 -> {
							target.safetyNetStatus = 2
						}
						1 -> {
							while (target.safetyNetStatus != 3) {
								SystemClock.sleep(10)
							}
						}
						2 -> {
							return@otsCheck
						}
					}
					target.verifyFile()
					// Without both Base64 strings there is nothing to check, so the stage is
					// marked 3 at once.
					if ((target.otsTimestamp != "") && (target.digest != "")) {
						Log.d("y", "Verifying OpenTimestamp for ${target.recordingId}")
						// A bad encoding or proof also marks the stage 3 and skips posting.
						val timestamp = try {
							val fromTimestampFile = Base64.getDecoder().decode(target.otsTimestamp)
							val fileDigest = Base64.getDecoder().decode(target.digest)
							Timestamp.deserialize(StreamDeserializationContext(fromTimestampFile), fileDigest)
						} catch (e: Exception) {
							Log.e("y", e.toString())
							target.safetyNetStatus = 3
							return@otsCheck
						}
						Log.d("y", "OpenTimestamp info ${OpenTimestamps.info(timestamp)}")
						// On this path safetyNetStatus stays 2 here, and the posted RunnableTask
						// receives the timestamp and the verifier.
						target.otsHandler.post(RunnableTask(timestamp, 3, target))
					} else {   // skip to server check
						target.safetyNetStatus = 3
					}
				}

				run serverCheck@{
					when (VerifyStateMapper.toState(target.hashStatus)) {
						0 -> {
							target.hashStatus = 2
						}
						1 -> {
							while (target.hashStatus != 3) {
								SystemClock.sleep(10)
							}
						}
						2 -> {
							return@serverCheck
						}
					}
					target.verifyFile()
					Log.d("y", "Checking server about ${target.recordingId}")
					// ask the server what it knows about this recording
					val reply: String
					// An empty recordingId sends no request and stores an empty reply, which
					// scoring turns into -1.
					if (target.recordingId == "") {
						Log.e(QueryStringBuilder.TAG, "getRecordingInfo: recordingId is not set")
						reply = ""
					} else {
						val query = QueryStringBuilder.buildQueryString(
							mapOf(
								"recording_id" to target.recordingId,
								"username" to target.username,
								"start_timestamp" to target.startTimestamp.toString(),
								"stop_timestamp" to target.stopTimestamp.toString(),
								"recording_hash" to target.digest
							)
						)
						// Any failure, including an HTTP error status that makes inputStream
						// throw, becomes an empty reply.
						reply = try {
							val connection = URL("https://api.vendor.example/get_recording_info?" + query)
								.openConnection() as HttpsURLConnection
							val text = connection.inputStream.bufferedReader().readText()
							Log.d(QueryStringBuilder.TAG, "getRecordingInfo: read reply " + text)
							text
						} catch (e: Throwable) {
							Log.e(QueryStringBuilder.TAG, "getRecordingInfo: exception " + e.message)
							""
						}
					}
					target.safetyNetResponse = reply
					// Set after the reply is stored, so runs waiting on hashStatus can read it.
					target.hashStatus = 3
				}

				Log.d("y", "Scoring ${target.recordingId}")
				// Both markers must appear; then each space-separated token adds its verdictScores
				// value, and getValue throws for a token with no entry. Example: "OK_RECORDING
				// OK_USERNAME" with values 50 and 30 scores 80, or 60 with mockLocation.
				if ("OK_RECORDING" in target.safetyNetResponse && "OK_USERNAME" in target.safetyNetResponse) {
					target.score = 0L
					val results = target.safetyNetResponse.split(" ")
					for (result in results) {
						target.score += target.verdictScores.getValue(result).toLong()
					}
					if (target.mockLocation) {
						target.score -= 20
					}
				} else {
					target.score = -1L
				}
				// Set last, so runs waiting on signatureStatus see the finished score.
				target.signatureStatus = 3
			}
			// Kinds 6 and 7 call the fragment on whatever thread runs this Runnable.
			6 -> (this.target as ViewRecordingMapFragment).drawRouteOverlay()
			7 -> (this.target as VerificationFragment).refresh()
		}
	}
}
