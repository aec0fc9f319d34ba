package com.ee.fakeproof

import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.View.MeasureSpec
import app.recording.SafetyNetResponseHandler
import com.google.android.gms.safetynet.SafetyNetApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer
import timestamping.StreamDeserializationContext
import timestamping.Timestamp
import attestations.PendingAttestation
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
  @Before
  fun setUp() {
    AppHost.setUp()
    AppHost.device()
  }

  /** Track mime types and samples, as the extractor reads them back. */
  private fun read(file: File): Pair<List<String>, List<Pair<Int, ByteArray>>> {
    // Reads every sample of every track in file order, each paired with the index of its track.
    val extractor = MediaExtractor()
    extractor.setDataSource(file.path)
    val mimes = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!! }
    mimes.indices.forEach { extractor.selectTrack(it) }
    val samples = mutableListOf<Pair<Int, ByteArray>>()
    // One 1 MiB buffer is reused for every sample, so each sample is copied into its own array
    // before the next read.
    val buffer = ByteBuffer.allocate(1 shl 20)
    while (true) {
      val size = extractor.readSampleData(buffer, 0)
      // A negative size means there is no sample left.
      if (size < 0) break
      samples.add(extractor.sampleTrackIndex to ByteArray(size).also { buffer.get(it) })
      extractor.advance()
    }
    return mimes to samples
  }

  @Test
  fun aRecordingWithTheDefaultSettingsIsSignedAndTimestamped() {
    val fragment = AppHost.recordScreen("recorder1")
    val file = AppHost.record(fragment)
    assertTrue(file.exists())
    val (mimes, samples) = read(file)
    // Only the first three tracks are fixed; the audio and video tracks that may follow are left
    // out of the comparison.
    assertEquals(listOf("application/metadata", "application/sensor", "application/location"), mimes.take(3))
    // Each metadata sample is one "key:value" text, so the key is whatever comes before the first
    // colon.
    val metadata = samples.filter { it.first == 0 }.map { String(it.second) }
    // safety_net_response is left out, so the comparison of the remaining key order does not
    // depend on whether or where that key appears.
    val keys = metadata.map { it.substringBefore(":") }.filter { it != "safety_net_response" }
    assertEquals(listOf("version", "recording_id", "username", "start_timestamp", "last_latitude", "last_longitude",
        "stop_timestamp", "user_signature", "app_signature", "ots_timestamp"), keys)
    // At least three samples each, matching the default of three fixes sent by AppHost.record.
    assertTrue(samples.count { it.first == 1 } >= 3)
    assertTrue(samples.count { it.first == 2 } >= 3)

    // The server keeps recordings under the file name without ".mp4".
    val recording = StandInServer.recordings[file.nameWithoutExtension]!!
    // The stop reaches the server asynchronously, so the looper is run until the stop time is set.
    AppHost.waitFor("the server to hear of the stop") { recording.stop != 0L }
    assertTrue(recording.userSignatureOk && recording.appSignatureOk)
    // The file hash folds the digest of every later track that has samples into track 1's.
    val digests = mimes.indices.map { track -> MessageDigest.getInstance("SHA-512").apply { samples.filter { it.first == track }.forEach { update(it.second) } } }
    // With no video track, indexOf gives -1; no sample has index -1, so the count is 0 in that
    // case too.
    assertEquals(0, samples.count { it.first == mimes.indexOf("video/avc") })
    (2 until mimes.size).filter { track -> samples.any { it.first == track } }.forEach { digests[1].update(digests[it].digest()) }
    assertEquals(recording.hash, Base64.getEncoder().encodeToString(digests[1].digest()))
    val ots = Base64.getDecoder().decode(metadata.first { it.startsWith("ots_timestamp:") }.substringAfter(":"))
    val timestamp = Timestamp.deserialize(StreamDeserializationContext(ots), ByteArray(64).let { Base64.getDecoder().decode(recording.hash) })
    // Three pending attestations are expected in the timestamp proof.
    assertEquals(3, timestamp.allAttestations().values.count { it is PendingAttestation })
    assertTrue(fragment.binding.settingsButton.isEnabled && fragment.binding.switchCameraButton.isEnabled)

    // An attestation whose base64url payload holds '-' and '_' still reaches the server.
    val url = Base64.getUrlEncoder().withoutPadding()
    val payload = JSONObject().put("nonce", Base64.getEncoder().encodeToString("x:${file.nameWithoutExtension}".toByteArray())).put("advice", "~~~~~?????").toString()
    // The payload text is chosen so that its base64url form holds both '-' and '_', which the
    // standard alphabet would write as '+' and '/'.
    assertTrue(url.encodeToString(payload.toByteArray()).let { '-' in it && '_' in it })
    // The handler is called directly with a three-part dot-separated response whose middle part is
    // the payload.
    SafetyNetResponseHandler(fragment, "x")(SafetyNetApi.AttestationResponse("e30.${url.encodeToString(payload.toByteArray())}.c2ln"))
    AppHost.waitFor("the attestation") { recording.attestation?.optString("advice") == "~~~~~?????" }

    // The preview keeps the camera's 16:9 inside a narrower container.
    fragment.surfaceView.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    // A 1080 px width at 16:9 gives 1080 * 9 / 16 = 607.5, shown as 608 px high.
    assertEquals(1080 to 608, fragment.surfaceView.measuredWidth to fragment.surfaceView.measuredHeight)
  }

  @Test
  fun withSensorsOffLocationIsTrackOneAndTheCertificateSignsTheLog() {
    val fragment = AppHost.recordScreen("recorder2")
    // commit() writes at once, so the next recording already reads these settings.
    fragment.preferences.edit().putBoolean("record_sensors", false).putBoolean("record_video", false)
        .putBoolean("standalone_certificate", true).commit()
    val file = AppHost.record(fragment)
    // With sensors off, location moves up to track 1, and with video off only audio follows it.
    assertEquals(listOf("application/metadata", "application/location", "audio/mp4a-latm"), read(file).first)

    val certificate = File(fragment.documentsDirectory, "${file.nameWithoutExtension}.cert.txt").readText()
    // The signed log is all the text before the line that carries the app signature.
    val log = certificate.substringBefore("\ncert_app_signature:")
    assertTrue(log.startsWith("version:35\nrecording_id:${file.nameWithoutExtension}\n"))
    // The keystore entry "AppKey" is the key the app signs with; only its public key is read here.
    val appKey = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("AppKey").publicKey
    assertTrue(Signature.getInstance("SHA512withRSA").run {
      initVerify(appKey)
      update(log.toByteArray())
      verify(Base64.getDecoder().decode(certificate.substringAfter("cert_app_signature:")))
    })
  }
}
