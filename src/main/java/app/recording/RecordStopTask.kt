/*
 * Ends a recording session, and in a second pass re-enables the recording controls. With mode 0,
 * run moves both cameras back to preview-only requests and stops audio capture. It then flushes
 * and stops the three encoders, folds the per-track digests into one recording hash and gets that
 * hash timestamped by remote OpenTimestamps calendars. It signs the hash twice, writes the results
 * as metadata, notifies the server and closes the muxer. The fragment's file name, timestamps,
 * digests and metadata log are read by the earlier steps and are cleared only at the end. Finally
 * it schedules a copy of itself with mode 1, which only enables the record, camera-switch and
 * settings buttons.
 */
package app.recording

import android.annotation.SuppressLint
import android.hardware.camera2.CameraDevice
import android.media.MediaScannerConnection
import android.util.Log
import android.view.animation.BounceInterpolator
import com.ee.fakeproof.RecordFragment
import org.bitcoinj.core.Base58
import org.bitcoinj.core.ECKey
import timestamping.CalendarAsyncSubmit
import timestamping.DetachedTimestampFile
import timestamping.OpAppend
import timestamping.OpPrepend
import timestamping.OpSHA256
import timestamping.OpenTimestamps
import timestamping.Optional
import timestamping.StreamSerializationContext
import timestamping.Timestamp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors

/**
 * The whole task works on the shared RecordFragment passed in; mode selects between the long stop
 * sequence (0) and the button re-enable step (any other value).
 */
@SuppressLint("NewApi")
class RecordStopTask(
        /**
         * Runnable.
         * @param mode operation to execute. 0: stop recording, otherwise: enable buttons
         */

        val fragment: RecordFragment, val mode: Int): Runnable
{
    companion object {
        const val TAG = "RecordFragment"
    }

    override fun run() {
        when (mode) {
            0 -> {
                Log.d(TAG, "Stopping sources")
                // Replaces the first camera's repeating request with one whose only target is the
                // on-screen preview surface, so the preview keeps running after the recording
                // stops; a null device, builder or session skips the step.
                fragment.cameraDevice?.let { device ->
                    device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.let { builder ->
                        builder.addTarget(fragment.surfaceView.holder.surface)
                        builder.build()
                    }?.let { request ->
                        fragment.cameraCaptureSession?.setRepeatingRequest(request, null,
                                fragment.cameraHandler)
                    }
                }
                // The same preview-only request is built for the second camera and its own
                // surface, session and handler.
                fragment.cameraDevice1?.let { device ->
                    device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.let { builder ->
                        builder.addTarget(fragment.surfaceView1.holder.surface)
                        builder.build()
                    }?.let { request ->
                        fragment.cameraCaptureSession1?.setRepeatingRequest(request, null,
                                fragment.cameraHandler1)
                    }
                }
                fragment.audioRecord?.stop()
                Thread.sleep(200)
                Log.d(TAG, "Flush codecs")
                // Each codec flush and stop has its own try block, so an IllegalStateException
                // from one encoder is logged and the others are still flushed and stopped.
                try {
                    fragment.audioEncoder.flush()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "AudioCodec flush ${e}")
                }
                try {
                    fragment.videoEncoder.flush()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "VideoCode flush ${e}")
                }
                try {
                    fragment.videoEncoder1.flush()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "VideoCodec1 flush ${e}")
                }
                Thread.sleep(200)
                Log.d(TAG, "Stop codecs")
                try {
                    fragment.audioEncoder.stop()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "AudioCodec stop ${e}")
                }
                try {
                    fragment.videoEncoder.stop()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "VideoCodec stop ${e}")
                }
                try {
                    fragment.videoEncoder1.stop()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "VideoCodec1 stop ${e}")
                }
                Thread.sleep(200)
                Log.d(TAG, "muxerRunning = false")
                // Cleared only after all three encoders have been stopped.
                fragment.recording = false

                Thread.sleep(200)
                Log.d(TAG, "Finalizing digests and signatures and notifying server")
                // Stop time is in whole seconds since the epoch; it goes into both signatures, the
                // metadata and the server notification.
                val stopTimestamp = System.currentTimeMillis() / 1000
                val counts = fragment.trackSampleCounts
                Log.d(TAG, "verify Track counts: ${Arrays.toString(counts)}")
                val digests = fragment.trackDigests
                // skip master hash
                for (i in 2 until digests.size ) {
                    if (counts[i] != 0) {
                        val digest = digests[i].digest()
                        Log.d(TAG, "verify Digest[$i]: " + Base64.getEncoder().encodeToString(digest))
                        digests[1].update(digest)
                    }
                }
                // The final recording hash covers the track digests only; its Base64 form is what
                // gets signed and sent to the server.
                val digest = digests[1].digest()
                val hash = Base64.getEncoder().encodeToString(digest)
                Log.d(TAG, "verify final Digest: $hash")

                val op = OpSHA256()
                val fts = DetachedTimestampFile(op, Timestamp(digest))
                val logger = OpenTimestamps.logger
                var m = 0 // m = number of required attestations
                val fileTimestamps = ArrayList<DetachedTimestampFile>()
                fileTimestamps.add(fts)
                if (fileTimestamps.size == 0) throw IOException()
                val remoteCalendars = HashMap<String, String>()
                var calendarUrls: ArrayList<String>? = null
                if (remoteCalendars.size == 0) {
                    calendarUrls = ArrayList()
                    calendarUrls.add("https://alice.btc.calendar.opentimestamps.org")
                    calendarUrls.add("https://bob.btc.calendar.opentimestamps.org")
                    calendarUrls.add("https://finney.calendar.eternitywall.com")
                }
                // With no count requested, m becomes the number of calendars in use, so with the
                // three built-in calendars and no private ones m = 3 and every calendar must
                // answer.
                if (m <= 0) {
                    if (calendarUrls!!.size + remoteCalendars.size == 0) m = 2  //default 2
                    else if (calendarUrls.size + remoteCalendars.size == 1) m = 1
                    else m = calendarUrls.size + remoteCalendars.size
                }
                if (m < 0 || m > calendarUrls!!.size + remoteCalendars.size) {
                    logger.severe("m cannot be greater than available calendar neither less or equal 0")
                    throw IOException()
                }

                var newTimestamps = ArrayList<Timestamp>()
                for (fileTs in fileTimestamps) {
                    // generate the nonce
                    var array: ByteArray
                    try {
                        val r = SecureRandom()
                        val buffer = ByteArray(16) // 16 bytes for the nonce
                        r.nextBytes(buffer)
                        array = buffer
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                        array = ByteArray(16)
                    }
                    // Each file timestamp gets a 16-byte random nonce appended and the result
                    // hashed, so the message sent to the calendars is this derived hash rather
                    // than the recording hash itself.
                    newTimestamps.add(fileTs.timestamp.add(OpAppend(array)).add(OpSHA256()))
                }
                var root: Timestamp? = null
                var done = false
                // Builds a Merkle tree by pairing neighbours round by round. With three leaves t0,
                // t1 and t2, the first round yields [sha256(t0||t1), t2] and the second yields
                // their joined hash. The next round finds no pair and stops, leaving root as the
                // single remaining node. With one leaf the loop ends at once and root is that
                // leaf.
                while (!done) {
                    if (newTimestamps.size > 0) root = newTimestamps[0]
                    val tail = newTimestamps.subList(1, newTimestamps.size)
                    val joined = ArrayList<Timestamp>()
                    for (ts in tail) {
                        if (root == null) root = ts
                        else {
                            // Both paths reach the same message: root with ts appended, and ts
                            // with root prepended. The hash of that message becomes the parent
                            // node.
                            val right = ts.add(OpPrepend(root.msg))
                            root.ops[OpAppend(ts.msg)] = right
                            val joinedTimestamp = right.add(OpSHA256())
                            joined.add(joinedTimestamp)
                            root = null
                        }
                    }
                    if (joined.size == 0) done = true
                    else {
                        if (root != null) joined.add(root)
                        newTimestamps = joined
                    }
                }
                if (root == null) throw IOException()

                var newts = root
                val available = calendarUrls!!.size + remoteCalendars.size
                val eventSize = available
                // The queue holds one slot per calendar, so every worker can post its result
                // without blocking even if fewer than m are taken.
                val threadPool = 4
                val executor = Executors.newFixedThreadPool(threadPool)
                val queue = ArrayBlockingQueue<Optional<Timestamp>>(eventSize)
                // private calendars
                val calendars = remoteCalendars.entries.iterator()
                while (calendars.hasNext()) {
                    val calendar = calendars.next()
                    val calendarUrl = "https://" + calendar.key
                    val privateKey = calendar.value
                    val submitDigest = newts.msg
                    logger.info("Submitting to remote private calendar $calendarUrl")
                    val request: CalendarAsyncSubmit
                    try {
                        request = CalendarAsyncSubmit(calendarUrl, submitDigest)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    val key: ECKey? = try {
                        ECKey.fromPrivate(BigInteger(privateKey), true)
                    } catch (e: Exception) {
                        // otherwise decode an encoded private key
                        try {
                            val decoded = Base58.decodeChecked(privateKey).let { it.copyOfRange(1, it.size) }
                            val rawD = Arrays.copyOf(decoded, 32)
                            val isCompressed = decoded.size == 33 && decoded[32] == 1.toByte()
                            ECKey.fromPrivate(BigInteger(1, rawD), isCompressed)
                        } catch (err: Exception) {
                            logger.severe("Invalid private key")
                            null
                        }
                    }
                    try {
                        request.privateKey = key
                        request.queue = queue
                        executor.submit(request)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                }
                // Each public calendar gets its own asynchronous submit of the root message; a
                // request that cannot be created or submitted is skipped.
                for (calendarUrl in calendarUrls) {
                    logger.info("Submitting to remote calendar $calendarUrl")
                    val request: CalendarAsyncSubmit
                    try {
                        request = CalendarAsyncSubmit(calendarUrl, newts.msg)
                        request.queue = queue
                        executor.submit(request)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                }
                var responses = 0
                var merged = 0
                // This waits until m results are merged or every calendar has answered. take()
                // blocks until a worker posts, and a failed take or a null result is not merged.
                while (responses < available && merged < m) {
                    try {
                        val result = queue.take().value
                        if (result != null) {
                            try {
                                newts.merge(result)
                                merged++
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Counted whether or not the result could be merged, so failed calendars still
                    // let the loop end once all have answered.
                    responses++
                }
                if (merged < m) logger.severe("Failed to create timestamp: requested " + m + " attestation" + (if (m > 1) "s" else "") + " but received only " + merged.toString())
                executor.shutdown()
                // With a single file, the root is a descendant of that file's timestamp, so
                // serializing from the file's timestamp keeps the nonce and hash steps as well as
                // the merged attestations.
                if (fileTimestamps.size == 1) newts = fileTimestamps[0].timestamp
                Log.d(TAG, "OTS Timestamp $newts")
                Log.d(TAG, "OTS Timestamp info ${OpenTimestamps.info(newts)}")

                // The serialized timestamp is stored and logged as Base64.
                val serializer = StreamSerializationContext()
                newts.serialize(serializer)
                val otsTimestamp = Base64.getEncoder().encodeToString(serializer.getOutput())
                Log.d(TAG, "OTS Timestamp string ${otsTimestamp}")
                // The user signature is made with the backup signer over the data built from file
                // name, start time, stop time and recording hash.
                val str = Base64.getEncoder().encodeToString(SignatureHelper.signerBackup.apply {
                    update(SignatureHelper.buildSignedData(fragment.lastFileName, fragment.lastTimestamp, stopTimestamp, hash))
                }.sign())
                Log.i(TAG, "verify User signature: $str")
                // re-sign the same data with the App signer
                val str2 = Base64.getEncoder().encodeToString(SignatureHelper.signerPrimary.apply {
                    update(SignatureHelper.buildSignedData(fragment.lastFileName, fragment.lastTimestamp, stopTimestamp, hash))
                }.sign())
                Log.i(TAG, "verify App signature: $str2")
                // Six key:value entries are written in this order: last latitude, last longitude,
                // stop time, user signature, app signature and the timestamp.
                var metadata = "last_latitude:${fragment.lastLatitude}"
                fragment.writeMetadata(metadata.toByteArray())
                metadata = "last_longitude:${fragment.lastLongitude}"
                fragment.writeMetadata(metadata.toByteArray())
                metadata = "stop_timestamp:$stopTimestamp"
                fragment.writeMetadata(metadata.toByteArray())
                metadata = "user_signature:$str"
                fragment.writeMetadata(metadata.toByteArray())
                metadata = "app_signature:$str2"
                fragment.writeMetadata(metadata.toByteArray())
                metadata = "ots_timestamp:${otsTimestamp}"
                fragment.writeMetadata(metadata.toByteArray())

                // The server call runs on the network handler and receives the app signature
                // before the user signature.
                fragment.networkHandler.post(
                        ServerStopRecordingTask(fragment.lastFileName, stopTimestamp,
                                hash, str2, str, fragment))

                Thread.sleep(100)
                Log.d(TAG, "Stop muxer")
                fragment.finalizing = false
                try {
                    fragment.muxer?.stop()
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Muxer stop ${e}")
                }
                // The muxer reference is cleared after release so later null-safe calls on it do
                // nothing.
                fragment.muxer?.release()
                fragment.muxer = null
                Log.d(TAG, "............ Stopped muxer")
                Log.d(TAG, "Scanning resulting file ${fragment.lastFileName}...")
                // requireActivity throws when the fragment is not attached, so the media scan is
                // done only while it has a context.
                if (fragment.context != null) {
                    val mp4Path = "${fragment.moviesDirectory.path}/${fragment.lastFileName}.mp4"
                    MediaScannerConnection.scanFile(fragment.requireActivity().applicationContext, arrayOf(mp4Path), null, null)
                }
                var prefs = fragment.preferences
                // When the standalone certificate setting is on, the accumulated metadata log is
                // signed with the app signer. A text file holding the log plus a
                // cert_app_signature line is then written next to the documents, named after the
                // recording.
                if (prefs.getBoolean("standalone_certificate", false)) {
                    if (!fragment.documentsDirectory.exists()) fragment.documentsDirectory.mkdirs()
                    val str3 = Base64.getEncoder().encodeToString( SignatureHelper.signerPrimary.apply {
                        update(fragment.metadataLog.toByteArray())
                    }.sign())
                    val certFile = File("${fragment.documentsDirectory.path}/${fragment.lastFileName}.cert.txt")
                    metadata = "${fragment.metadataLog}\ncert_app_signature:$str3"
                    FileOutputStream(certFile).use { it.write(metadata.toByteArray()) }
                }

                val openButtonView = fragment.openButtonView
                // The stop sequence runs off the main thread, so the view changes are posted to it.
                openButtonView.post {
                    // The button starts faded and enlarged, then bounces back to full opacity and
                    // normal size over 1500 ms.
                    openButtonView.alpha = 0.2f
                    openButtonView.scaleX = 1.2f
                    openButtonView.scaleY = 1.2f
                    openButtonView.animation
                    openButtonView.animate()
                        .setInterpolator(BounceInterpolator())
                        .setDuration(1500)
                        .alpha(1f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .start();
                }

                // Reset session state
                fragment.lastFileName = ""
                // -1 marks each track index as not yet added for the next session.
                fragment.videoTrackIndex = -1
                fragment.videoTrackIndex1 = -1
                fragment.audioTrackIndex = -1
                fragment.sensorTrackIndex = -1
                fragment.locationTrackIndex = -1
                fragment.metadataTrackIndex = -1
                fragment.recordingStartTimestamp = 0
                fragment.lastVideoTimestamp = 0
                fragment.lastVideoTimestamp1 = 0
                fragment.lastSensorTimestamp = 0
                fragment.lastLocationTimestamp = 0
                fragment.lastMetadataTimestamp = 0

                fragment.muxerStartTimestamp = 0
                fragment.lastFilePath = ""
                fragment.metadataLog = ""
                // Sample counts and digests are cleared after the hash has been built, so the next
                // recording starts from empty state.
                counts.fill(0)

                for (dig in digests) {
                    dig.reset()
                }
                // re-enable the buttons after a short delay
                fragment.surfaceView.postDelayed(
                        RecordStopTask(fragment, 1),
                        200)
                }
            else -> {
                // Mode 1 runs on the preview view's thread 200 ms after the stop sequence and only
                // re-enables the three controls.
                fragment.binding.recordToggle.setEnabled(true)
                fragment.binding.switchCameraButton.setEnabled(true)
                fragment.binding.settingsButton.setEnabled(true)
            }
        }
    }
}
