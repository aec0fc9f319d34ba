/*
 * Reads a recorded media file once and gathers what later checks need: metadata values, per-track
 * byte and sample counts, sensor counts, location points, the sample time span and a combined
 * SHA-512 digest. verifyFile claims the work through verifyState, so concurrent callers wait until
 * the first one has filled the public fields and then return. Samples are read in file order from
 * every track that has a MIME type. Track 0 is parsed as key:value text, and the sensor and
 * location tracks as binary records in the buffer's current byte order. The per-track digests of
 * tracks 2 and up are folded into track 1's digest, which is Base64-encoded into digest.
 */
package app.recording

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.mapbox.geojson.Point
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max
import kotlin.math.min

/**
 * Results live in mutable public fields, and they are complete only once verifyState has reached
 * END.
 */
class MediaVerifier(val fullPath: String) {
    companion object {
        const val METADATA_TRACK_INDEX = 0
    }

    enum class VerifyState { NONE, START, END }

    enum class VerifyStatus { FAIL }

    /**
     * Each handler owns its own thread, and that thread starts as soon as the verifier is
     * constructed.
     */
    val verifyHandler = Handler(HandlerThread("VerifyThread").apply { start() }.looper)
    val otsHandler = Handler(HandlerThread("otsThread").apply { start() }.looper)
    val locationPoints = mutableListOf<Point>()
    var otsTimestamp = ""
    var recordingId = ""
    var digest = ""
    var deltaSampleTime = 0.0
    var fileSize = 0L
    var mockLocation = false
    var startTimestamp = 0L
    var stopTimestamp = 0L
    /**
     * getValue returns 0 for a sensor id not yet seen, so the first sample with id 5 stores 0+1 =
     * 1.
     */
    val sensorCounts = mutableMapOf<Int,Int>().withDefault { 0 }
    /**
     * Bytes read per track, indexed in the extractor's track order.
     */
    var trackCounts = arrayOf<Int>()
    var trackMimeTypes = arrayOf<String>()
    var bytesRead = 0L
    var version = 0L
    var username = ""
    var safetyNetResponse = ""

    // verify track processing
    @Volatile
    var verifyState = VerifyState.NONE

    // log details
    var logDetails = ""

    // verification
    var hashStatus = 0
    var signatureStatus = 0
    var safetyNetStatus = 0
    var userSignature = ""
    /**
     * Keys that are missing read as 0 through getValue; failures subtract, so
     * FAIL_SAFETY_NET_BASICINTEGRITY at -30 outweighs three 10-point successes.
     */
    val verdictScores = mapOf(
        Pair("OK_HASH_MATCH",10),
        Pair("OK_USER_SIGNATURE",10),
        Pair("OK_APP_SIGNATURE",10),
        Pair("OK_SAFETY_NET_APKPACKAGENAME",10),
        Pair("OK_SAFETY_NET_NONCE",10),
        Pair("OK_SAFETY_NET_BASICINTEGRITY",10),
        Pair("OK_TIMESTAMP_MATCH",10),
        Pair("OK_SERVER_TIMESTAMP_DELTA",5),
        Pair("OK_SAFETY_NET_CTSPROFILEMATCH",2),
        Pair("FAIL_SAFETY_NET",-20),
        Pair("FAIL_SAFETY_NET_BASICINTEGRITY", -30)
    ).withDefault { 0 }

    var score = Long.MIN_VALUE

    /**
     * Reads the recording's metadata, sensor and location tracks and computes its digest.
     */
    fun verifyFile() {
        // The state is read and claimed under one lock, so only one caller sees NONE.
        when (synchronized(this) { verifyState.also { if (it == VerifyState.NONE) verifyState = VerifyState.START } }) {
            VerifyState.NONE -> {
                verifyState = VerifyState.START
            }
            VerifyState.START -> {
                // busy wait here for another thread to finish
                while (verifyState != VerifyState.END) {
                    SystemClock.sleep(10)
                }
                // The other thread has filled the fields.
                return
            }
            VerifyState.END -> {
                return
            }
        }
        Log.d("y","Processing $fullPath")
        fileSize = File(fullPath).length()

        val metaRetriever = MediaMetadataRetriever()
        try {
            metaRetriever.setDataSource(fullPath)
        } catch(e: RuntimeException) {
            Log.e("y", "Error setting data source $fullPath")
            metaRetriever.release()
            // Setting END even on failure releases any caller waiting in the START branch; the
            // fields keep their defaults.
            verifyState = VerifyState.END
            return
        }
        val author = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)
        val date = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
        val duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val location = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
        val title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        Log.d("y", "author $author, date $date, duration $duration, location $location, title $title")
        metaRetriever.release()
        // A missing duration gives 0.
        val fileDurationMilliSeconds = duration?.toLong() ?: 0L

        val mediaExtractor = MediaExtractor()
        try {
            mediaExtractor.setDataSource(fullPath)
        } catch(e: Exception) {
            Log.e("y", "Error setting extractor data source $fullPath")
            mediaExtractor.release()
            verifyState = VerifyState.END
            return
        }

        val numTracks = mediaExtractor.trackCount
        var sensorTrackPos = -1
        var locationTrackPos = -1
        // Tracks without a MIME type keep an empty entry and are not selected, so their samples
        // are never read.
        trackMimeTypes = Array<String>(numTracks) { "" }
        for (trackPos in 0 until numTracks) {
            val format = mediaExtractor.getTrackFormat(trackPos)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime != null) {
                Log.d(
                    "y",
                    "verify MediaExtractor track $trackPos = $mime"
                )
                trackMimeTypes[trackPos] = mime
                // If several tracks share this MIME type, the last one wins.
                if (mime == "application/sensor") {
                    sensorTrackPos = trackPos
                }
                if (mime == "application/location") {
                    locationTrackPos = trackPos
                }
                mediaExtractor.selectTrack(trackPos)
            }
        }
        // Each sample must fit in 16 MiB, that is 16,777,216 bytes.
        val sampleData = ByteBuffer.allocate(16*1024*1024)
        // little endian unless an old recording version asks for big endian
        sampleData.order(ByteOrder.LITTLE_ENDIAN)
        Log.d("y", "buffer capacity ${sampleData.capacity()}")

        // One SHA-512 per track, indexed the same way as sampleTrackIndex.
        val messageDigests = Array<MessageDigest>(mediaExtractor.trackCount) { _ -> MessageDigest.getInstance("SHA-512") }
        val sampleCounts = Array<Int>(mediaExtractor.trackCount) { _ -> 0 }
        trackCounts = Array<Int>(mediaExtractor.trackCount) { _ -> 0 }
        var minSampleTime = Long.MAX_VALUE
        var maxSampleTime = Long.MIN_VALUE
        while (true) {
            sampleData.clear()
            // A negative size means every selected track is exhausted.
            val sampleSize = mediaExtractor.readSampleData(sampleData, 0)
            if (sampleSize < 0) {
                break
            }
            sampleCounts[mediaExtractor.sampleTrackIndex]++
            bytesRead += sampleSize
            trackCounts[mediaExtractor.sampleTrackIndex] += sampleSize
            // sampleTime is in microseconds.
            minSampleTime = min(minSampleTime, mediaExtractor.sampleTime)
            maxSampleTime = max(maxSampleTime, mediaExtractor.sampleTime)
            // digesting consumes the buffer, mark/reset puts it back to the starting position
            sampleData.mark()
            messageDigests[mediaExtractor.sampleTrackIndex].update(sampleData)
            sampleData.reset()
            // handle metadata, sensor and location samples
            when (mediaExtractor.sampleTrackIndex) {
                0 -> {
                    val metaDataString = Charsets.UTF_8.decode(sampleData).toString()
                    // metadata samples are "key:value" strings
                    val key = metaDataString.substringBefore(':')
                    // A string without ':' yields the whole string for both key and value.
                    val value = metaDataString.substringAfter(':')
                    // Unknown keys are ignored, and so is a numeric value that is not a plain
                    // integer: the field keeps its value.
                    when (key) {
                        "start_timestamp" -> startTimestamp = value.toLongOrNull() ?: startTimestamp
                        "stop_timestamp" -> stopTimestamp = value.toLongOrNull() ?: stopTimestamp
                        "user_signature" -> {
                            // not used here
                        }
                        "mock_location" ->
                            // by default mockLocation is false
                            mockLocation = true
                        "username" ->
                            username = value
                        "version" -> {
                            // big endian backwards compatibility
                            version = value.toLongOrNull() ?: version
                            // The byte order set here stays on the buffer, because clear() does
                            // not reset it, so it applies to all later sensor and location
                            // samples; samples read before the version sample use little endian.
                            if (version <= 11) {
                                Log.d("y", "Big endian backwards compatibility mode $version")
                                sampleData.order(ByteOrder.BIG_ENDIAN)
                            }
                        }
                        "ots_timestamp" ->
                            otsTimestamp = value
                        "safety_net_response" -> {
                            // not used here
                        }
                        "app_signature" -> {
                            // not used here
                        }
                        "recording_id" ->
                            recordingId = value
                    }
                    Log.d("METADATA", StandardCharsets.UTF_8.decode(sampleData).toString())
                }
                sensorTrackPos -> {
                    // The first 4 bytes of a sensor sample hold its id; the rest of the sample is
                    // not read here.
                    val sensorId = sampleData.getInt()
                    sensorCounts[sensorId] = (sensorCounts.getValue(sensorId)+1)
                }
                // The record has a fixed 56-byte layout: speed 8, accuracy 4, bearing 4,
                // verticalAccuracy 4, latitude 8 at offset 20, longitude 8 at offset 28, then
                // three 4-byte floats and an 8-byte time at offset 48.
                locationTrackPos -> {
                    sampleData.getDouble() // speed
                    sampleData.getFloat() // accuracy
                    sampleData.getFloat() // bearing
                    sampleData.getFloat() // verticalAccuracy
                    val latitude = sampleData.getDouble()
                    val longitude = sampleData.getDouble()
                    sampleData.getFloat() // altitude
                    sampleData.getFloat() // speedAccuracyMetersPerSecond
                    sampleData.getFloat() // bearingAccuracyDegrees
                    val elapsedRealtimeMillis = sampleData.getLong()
                    // only add valid locations
                    if (elapsedRealtimeMillis != 0L) {
                        // Point.fromLngLat takes longitude first.
                        locationPoints.add(Point.fromLngLat(longitude,latitude))
                    }
                }
            }
            // advance to next sample
            mediaExtractor.advance()
        }
        mediaExtractor.release()
        // delta sample time, leaves out last sample interval
        deltaSampleTime = (maxSampleTime - minSampleTime) / 1e6
        Log.d("y", "minSampleTime ${minSampleTime}, maxSampleTime ${maxSampleTime}, deltaSampleTime ${deltaSampleTime}")
        Log.d("y", "Track counts: ${sampleCounts.contentToString()}")
        Log.d("y", "Sensor counts: $sensorCounts")
        // fold the digests of tracks 2 and up into the digest of track 1
        for (i in 2 until messageDigests.size) {
            val digest = messageDigests[i].digest()
            Log.d("y", "Digest[$i]: ${Base64.getEncoder().encodeToString(digest)}")
            messageDigests[1].update(digest)
        }
        // With one track or none, digest keeps its previous value.
        if (messageDigests.size > 1) {
            digest = Base64.getEncoder().encodeToString(messageDigests[1].digest())
        }
        Log.d("y", "Digest: $digest")
        // Written last, after all fields are set, so waiting callers read finished results.
        verifyState = VerifyState.END
    }
}
