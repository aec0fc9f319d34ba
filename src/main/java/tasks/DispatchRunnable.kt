package tasks

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.emoji2.text.l_2

import com.ee.fakeproof.InitializeCryptoFragment
import com.ee.fakeproof.R
import com.ee.fakeproof.RegisterFragment
import com.mapbox.maps.Task
import com.mapbox.maps.plugin.gestures.GesturesPluginImpl
import com.mapbox.maps.plugin.scalebar.ScaleBarImpl
import com.mapbox.maps.renderer.MapboxRenderer

import app.recording.MediaVerifier
import recording.ServerApi
import app.recording.VerificationFragment
import app.recording.ViewRecordingMapFragment

import runnables.OtsRunnable

import solver.VerifyStateMapper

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
	/**
	 * Each kind casts target to its own type. A mismatched target throws ClassCastException.
	 */
	override fun run() {
		when (this.kind) {
			0 -> {
				val context = this.target as Context
				if (Build.VERSION.SDK_INT >= 33) {
					val name = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
					// 1 is COMPONENT_ENABLED_STATE_ENABLED. The component is enabled at the end,
					// so later runs skip this block.
					if (context.packageManager.getComponentEnabledSetting(name) != 1) {
						val locales: d0.f_2
						if (d0.a_2.a()) {
							// locale manager of the first delegate that has a context
							var localeManager: Any? = null
							val iterator = d.f_2.r.iterator()
							while (iterator.hasNext()) {
								val delegate = iterator.next().get() ?: continue
								val delegateContext = delegate.f() ?: continue
								localeManager = delegateContext.getSystemService("locale")
								break
							}
							locales = if (localeManager != null) {
								d0.f_2(d0.h_2(d.f_2.b_2.a(localeManager)))
							} else {
								d0.f_2.b
							}
						} else {
							locales = d.f_2.n ?: d0.f_2.b
						}
						// Stored locales are pushed to the locale service only when the current
						// list is empty.
						if (locales.a.isEmpty()) {
							val storedLocales = d.r_2.b(context)
							val systemService = context.getSystemService("locale")
							if (systemService != null) {
								d.f_2.b_2.b(systemService, d.f_2.a_2.a(storedLocales))
							}
						}
						// Flag 1 is DONT_KILL_APP, so enabling the component does not stop the
						// process.
						context.packageManager.setComponentEnabledSetting(name, 1, 1)
					}
				}
				// Set on every API level, including when the block above is skipped.
				d.f_2.q = true
			}
			1 -> {
				val activity = this.target as Activity
				if (!activity.isFinishing) {
					val sdk = Build.VERSION.SDK_INT
					var recreated = false
					if (sdk < 28) {
						// on API 26 and 27 the activity is relaunched through reflection
						val needsRelaunch = sdk == 26 || sdk == 27
						val relaunchMethod = w.e_2.f
						// Skips reflection when API 26/27 has no relaunch method, or when both e
						// and d are null. The plain recreate below then runs.
						if (!(needsRelaunch && relaunchMethod == null || w.e_2.e == null && w.e_2.d == null)) {
							try {
								val token = w.e_2.c.get(activity)
								if (token != null) {
									val activityThread = w.e_2.b.get(activity)
									if (activityThread != null) {
										val application = activity.application
										val callbacks = w.e_2.a_2(activity)
										// Callbacks are registered before the relaunch. The
										// finally post runs even if invoke or recreate throws.
										application.registerActivityLifecycleCallbacks(callbacks)
										val mainHandler = w.e_2.g
										mainHandler.post(w.b_2(callbacks, token))
										try {
											if (needsRelaunch) {
												relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
											} else {
												activity.recreate()
											}
										} finally {
											mainHandler.post(w.c(application, callbacks))
										}
										recreated = true
									}
								}
							} catch (e: Throwable) {
								// fall back to a plain recreate below
								recreated = false
							}
						}
					} else {
						activity.recreate()
						recreated = true
					}
					// Covers every path where the reflective relaunch did not complete.
					if (!recreated) {
						activity.recreate()
					}
				}
			}
			2 -> (this.target as l_2.b_2).c()
			3 -> x3.t0_2.r(this.target as InitializeCryptoFragment).i(
				x0.a_2(R.id.action_crypto_fragment_to_register_fragment))
			4 -> {
				// A statement cast, so target is smart-cast below. binding must be non-null or the
				// !! throws.
				this.target as RegisterFragment
				val binding = this.target.binding
				binding!!.node.error = "No reply from server!"
			}
			// Three stages. For each, mapper result 0 claims it by setting 2. Result 1 polls every
			// 10 ms until another run sets 3, with no timeout. Result 2 skips it; for verifyState
			// that ends the whole run.
			5 -> {
				this.target as MediaVerifier

				// status values: 2 marks a running step, 3 a finished one
				when (VerifyStateMapper.toState(target.verifyState)) {
					0 -> {
						target.verifyState = 2
					}
					1 -> {
						while (target.verifyState != 3) {
							SystemClock.sleep(10)
						}
					}
					2 -> {
						return
					}
				}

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
					// Needs both values non-empty. Otherwise the stage is marked finished at once.
					if ((target.otsTimestamp != "") && (target.digest != "")) {
						Log.d("y", "Verifying OpenTimestamp for ${target.recordingId}")
						val timestamp = try {
							val fromTimestampFile = Base64.getDecoder().decode(target.otsTimestamp)
							val fileDigest = Base64.getDecoder().decode(target.digest)
							q1.m_2.c(q1.j_2(fromTimestampFile), fileDigest)
						} catch (e: NullPointerException) {
							Log.e("y", e.toString())
							target.safetyNetStatus = 3
							return@otsCheck
						}
						Log.d("y", "OpenTimestamp info ${q1.h_2.a(timestamp)}")
						target.otsHandler.post(OtsRunnable(timestamp, 3, target))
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
					// An empty recordingId yields an empty reply, which scores -1 below.
					if (target.recordingId == "") {
						Log.e(ServerApi.TAG, "getRecordingInfo: recordingId is not set")
						reply = ""
					} else {
						val query = ServerApi.encodeQuery(
							mapOf(
								"recording_id" to target.recordingId,
								"username" to target.username,
								"start_timestamp" to target.startTimestamp.toString(),
								"stop_timestamp" to target.stopTimestamp.toString(),
								"recording_hash" to target.digest
							)
						)
						// Any connection or read failure also yields an empty reply.
						reply = try {
							val connection = URL("https://api.vendor.example/get_recording_info?" + query)
								.openConnection() as HttpsURLConnection
							val text = connection.inputStream.bufferedReader().readText()
							Log.d(ServerApi.TAG, "getRecordingInfo: read reply " + text)
							text
						} catch (e: Throwable) {
							Log.e(ServerApi.TAG, "getRecordingInfo: exception " + e.message)
							""
						}
					}
					// The reply is stored before hashStatus becomes 3, so runs waiting on it read
					// the final value.
					target.safetyNetResponse = reply
					target.hashStatus = 3
				}

				Log.d("y", "Scoring ${target.recordingId}")
				// Both tokens are required, otherwise the score is -1. Each space-separated token
				// adds its verdictScores entry; an unknown token throws NoSuchElementException.
				// Example: tokens scored 50 and 30 give 80, or 60 with mockLocation.
				if ("OK_RECORDING" in target.safetyNetResponse && "OK_USERNAME" in target.safetyNetResponse) {
					target.maxTimestampSeen = 0L
					val results = target.safetyNetResponse.split(" ")
					for (result in results) {
						target.maxTimestampSeen += (target.verdictScores.getValue(result) as Number).toLong()
					}
					if (target.mockLocation) {
						target.maxTimestampSeen -= 20
					}
				} else {
					target.maxTimestampSeen = -1L
				}
				// Set last, so runs waiting on verifyState see the finished score.
				target.verifyState = 3
			}
			6 -> (this.target as ViewRecordingMapFragment).drawRouteOverlay()
			7 -> (this.target as VerificationFragment).refresh()
			9 -> (this.target as com.google.android.material.timepicker.c).i()
			10 -> GesturesPluginImpl.b(this.target as GesturesPluginImpl?)
			11 -> (this.target as ScaleBarImpl?)!!.requestLayout()
			else -> MapboxRenderer.c(this.target as Task)
		}
	}
}
