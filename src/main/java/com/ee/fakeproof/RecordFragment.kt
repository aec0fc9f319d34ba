/*
 * Drives the record screen from preview to finished file. onCreate makes the encoders and their
 * persistent input surfaces, and onResume opens the camera with a capture session that already
 * holds the encoder surface, then registers sensor and location listeners on the housekeeping
 * thread. Starting and stopping are done by tasks from app.recording that work on the public
 * fields here. While recording is true, every source writes into the one shared muxer: sensors,
 * location and metadata through writeSample, audio straight from its codec callback, and video
 * through copies posted to the housekeeping thread. The fragment's monitor serializes writeSample
 * and the audio writes with their digest and count updates, and a track index of -1 means that
 * track is not in the file yet.
 */
package com.ee.fakeproof

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBindings
import app.recording.ActionClickListener
import app.recording.BackgroundMediaTask
import app.recording.CameraErrorDialogListener
import app.recording.CameraErrorMessages
import app.recording.DeleteFileDialogListener
import app.recording.DialogActionListener
import app.recording.FragmentClickListener
import app.recording.RecordStopTask
import app.recording.RecordingClickListener
import app.recording.RecordingTask
import app.recording.SampleWriteTask
import databinding.RecordFragmentBinding
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The record screen: camera preview, and while the record toggle is on, one MP4 with a metadata,
 * sensor, location, audio and video track (second camera optional), each hashed as it is written.
 */
@SuppressLint("MissingPermission")
class RecordFragment : Fragment() {

  companion object {
    const val TAG = "RecordFragment"
    /**
     * Size of the digest and count arrays, which are indexed by muxer track index, so the file can
     * hold six tracks: metadata, sensor, location, audio and two videos.
     */
    const val TRACK_COUNT = 6
  }

  /**
   * Microphone samples per second, also used to size the AudioRecord buffer.
   */
  val AUDIO_SAMPLERATE = 44100

  lateinit var binding: RecordFragmentBinding
  lateinit var openButtonView: View
  lateinit var surfaceView: ScaledSurfaceView
  lateinit var surfaceView1: ScaledSurfaceView
  lateinit var preferences: SharedPreferences
  lateinit var cameraManager: CameraManager

  /**
   * Public storage folders for movies and documents; onCreate creates only the movies folder.
   */
  val moviesDirectory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FakeProof")
  val documentsDirectory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "FakeProof")

  @Volatile var muxer: MediaMuxer? = null
  @Volatile var recording = false
  @Volatile var finalizing = false
  /** Naming a new recording also marks its start, in epoch seconds. */
  var lastFileName = ""
    set(value) {
      field = value
      if (value != "") lastTimestamp = System.currentTimeMillis() / 1000
    }
  var lastFilePath = ""
  var lastTimestamp = 0L
  var metadataLog = ""

  /**
   * Each index stays -1 until its track is added; writeSample and the audio callback skip writing
   * while it is negative.
   */
  @Volatile var metadataTrackIndex = -1
  @Volatile var sensorTrackIndex = -1
  @Volatile var locationTrackIndex = -1
  @Volatile var audioTrackIndex = -1
  @Volatile var videoTrackIndex = -1
  @Volatile var videoTrackIndex1 = -1
  /** One SHA-512 and one sample count per track index. */
  val trackDigests = Array(TRACK_COUNT) { MessageDigest.getInstance("SHA-512") }
  val trackSampleCounts = IntArray(TRACK_COUNT)

  /**
   * 0 means the muxer has not started, and writeSample refuses to write until it is set.
   */
  var muxerStartTimestamp = 0L
  /**
   * nowUs adds this to elapsedRealtimeNanos to move onto the muxer's clock.
   */
  var timeOffset = 0L
  var lastVideoTimestamp = 0L
  var lastVideoTimestamp1 = 0L
  var recordingStartTimestamp = 0L
  /**
   * Last presentation time written per track; writeSample uses these to keep each track's times
   * strictly rising.
   */
  var lastSensorTimestamp = 0L
  var lastLocationTimestamp = 0L
  var lastMetadataTimestamp = 0L
  /**
   * Latest position from a fix with accuracy, kept even when not recording.
   */
  var lastLatitude = 0.0
  var lastLongitude = 0.0

  /**
   * Each call starts its own HandlerThread when the fragment object is built, so every fragment
   * instance has five threads.
   */
  private fun startThread(name: String) = Handler(HandlerThread(name).apply { start() }.looper)
  val networkHandler = startThread("NetworkThread")
  /**
   * Sensor and location callbacks, video frame writing and the stop task all run on this thread,
   * so they never race each other there.
   */
  val housekeepingHandler = startThread("HousekeepingThread")
  val audioCodecHandler = startThread("AudioCodecThread")
  val cameraHandler = startThread("CameraThread")
  val cameraHandler1 = startThread("CameraThread1")

  lateinit var audioEncoder: MediaCodec
  lateinit var videoEncoder: MediaCodec
  lateinit var videoEncoder1: MediaCodec
  /** Persistent encoder surfaces, so that the capture sessions can hold them before recording. */
  var videoInputSurface: Surface? = null
  var videoInputSurface1: Surface? = null
  var audioRecord: AudioRecord? = null
  var cameraDevice: CameraDevice? = null
  var cameraDevice1: CameraDevice? = null
  var cameraCaptureSession: CameraCaptureSession? = null
  var cameraCaptureSession1: CameraCaptureSession? = null
  /**
   * Grows by one on each switch; setupCamera wraps it by the camera count, so with two cameras the
   * values 0, 1, 2 open ids 0, 1, 0.
   */
  private var cameraIndex = 0
  private var sensorManager: SensorManager? = null
  private var locationManager: LocationManager? = null

  /** The current time on the muxer's clock, in microseconds. */
  private fun nowUs() = (SystemClock.elapsedRealtimeNanos() + timeOffset) / 1000

  /**
   * Local time to the second, so two recordings started in the same second get the same name.
   */
  fun createFileName(): String = "FakeProof_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

  /** Writes one sample and adds it to its track's digest and count; returns its time, -1 when not written. */
  @Synchronized
  private fun writeSample(track: Int, bytes: ByteArray, lastUs: Long): Long {
    // Read once, so a muxer cleared by another thread after the check is not used.
    val muxer = muxer
    // Drops the sample when no file is open, the track is not added yet, or the muxer has not
    // started.
    if (muxer == null || track < 0 || muxerStartTimestamp == 0L) return -1
    // Forces strictly rising times: if the clock gives 5000 and the last sample was at 5000, this
    // one is written at 5001.
    val time = max(nowUs(), lastUs + 1)
    val info = MediaCodec.BufferInfo().apply { set(0, bytes.size, time, 0) }
    muxer.writeSampleData(track, ByteBuffer.wrap(bytes), info)
    // The digest covers exactly the bytes handed to the muxer, in write order.
    trackDigests[track].update(bytes)
    trackSampleCounts[track]++
    return time
  }

  /** Writes a "key:value" sample on the metadata track and keeps it in metadataLog. */
  fun writeMetadata(bytes: ByteArray) {
    val time = writeSample(metadataTrackIndex, bytes, lastMetadataTimestamp)
    if (time < 0) {
      Log.e(TAG, "Metadata not written: ${String(bytes)}")
      return
    }
    lastMetadataTimestamp = time
    // The log also records which keys were written; the mock-location check reads it.
    metadataLog += String(bytes, Charsets.UTF_8) + "\n"
  }

  val sensorListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // Events outside a recording are dropped, not buffered.
      if (!recording) return
      // Sensor type first, then its accuracy, timestamp and values.
      val sample = ByteBuffer.allocate(16 + 4 * event.values.size).order(ByteOrder.LITTLE_ENDIAN)
      sample.putInt(event.sensor.type).putInt(event.accuracy).putLong(event.timestamp)
      event.values.forEach { sample.putFloat(it) }
      val time = writeSample(sensorTrackIndex, sample.array(), lastSensorTimestamp)
      // A -1 from writeSample leaves the last time unchanged.
      if (time > 0) lastSensorTimestamp = time
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
  }

  val locationListener = LocationListener { location ->
    if (location.hasAccuracy()) {
      lastLatitude = location.latitude
      lastLongitude = location.longitude
    }
    if (!recording) return@LocationListener
    // The log is checked for the key first, so mock_location is written at most once per log.
    if (location.isMock && !metadataLog.contains("mock_location:")) writeMetadata("mock_location:true".toByteArray())
    // The 56-byte record MediaVerifier reads; a fix without accuracy has elapsed time 0, invalid.
    val sample = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN)
        .putDouble(location.speed.toDouble()).putFloat(location.accuracy).putFloat(location.bearing)
        .putFloat(location.verticalAccuracyMeters).putDouble(location.latitude).putDouble(location.longitude)
        .putFloat(location.altitude.toFloat()).putFloat(location.speedAccuracyMetersPerSecond)
        .putFloat(location.bearingAccuracyDegrees)
        .putLong(if (location.hasAccuracy()) location.elapsedRealtimeNanos / 1_000_000 else 0L)
    // The record fills the buffer exactly: 8+4+4+4+8+8+4+4+4+8 = 56 bytes, so any added field
    // needs a larger allocation.
    val time = writeSample(locationTrackIndex, sample.array(), lastLocationTimestamp)
    if (time > 0) lastLocationTimestamp = time
  }

  val audioCodecCallback = object : MediaCodec.Callback() {
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
      val buffer = codec.getInputBuffer(index) ?: return
      // With no microphone this reads nothing, and a negative error code is clamped to 0, so the
      // encoder still gets its buffer back.
      val read = audioRecord?.read(buffer, buffer.capacity()) ?: 0
      try {
        // Input is stamped with the muxer clock at queue time, and the encoder carries that stamp
        // into presentationTimeUs of its output.
        codec.queueInputBuffer(index, 0, max(read, 0), nowUs(), 0)
      } catch (e: IllegalStateException) {
        Log.e(TAG, "Audio input $e")
      }
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
      val buffer = codec.getOutputBuffer(index)
      // Empty and codec-config buffers are not written as samples; the muxer takes the format from
      // addTrack.
      if (buffer != null && recording && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
        val bytes = ByteArray(info.size)
        buffer.position(info.offset)
        buffer.get(bytes)
        // The same monitor as writeSample, so audio writes never interleave with other writes or
        // digest updates.
        synchronized(this@RecordFragment) {
          if (muxer != null && audioTrackIndex >= 0) {
            // Audio keeps the encoder's own time and flags instead of going through writeSample,
            // so neither the rising-time adjustment nor the muxer-start check applies.
            muxer?.writeSampleData(audioTrackIndex, ByteBuffer.wrap(bytes), MediaCodec.BufferInfo().apply { set(0, bytes.size, info.presentationTimeUs, info.flags) })
            trackDigests[audioTrackIndex].update(bytes)
            trackSampleCounts[audioTrackIndex]++
          }
        }
      }
      // Every buffer is released, written or not, so the encoder does not run out of output
      // buffers.
      codec.releaseOutputBuffer(index, false)
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
      Log.e(TAG, "Audio codec $e")
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
      // With no muxer the index stays -1 and audio output is not written.
      audioTrackIndex = muxer?.addTrack(format) ?: -1
    }
  }

  /** Hands a copy of each encoded frame to the writer task of its camera. */
  private inner class VideoCodecCallback(val second: Boolean) : MediaCodec.Callback() {
    /**
     * Input comes from the persistent surface, so input buffers need no handling.
     */
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
      val buffer = codec.getOutputBuffer(index)
      // Unlike audio, nothing here checks recording, the track or config flags; every non-empty
      // frame is posted.
      if (buffer != null && info.size > 0) {
        // A copy is needed because the codec's buffer is released right after posting, before the
        // housekeeping thread runs.
        val copy = ByteBuffer.allocate(info.size)
        buffer.position(info.offset)
        // Position and limit bound exactly the encoded bytes, so put copies info.size bytes and
        // flip readies the copy for reading from 0.
        buffer.limit(info.offset + info.size)
        copy.put(buffer).flip()
        // Offset becomes 0 to match the copy.
        val infoCopy = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
        housekeepingHandler.post(
            if (second) SampleWriteTask(this@RecordFragment, infoCopy, copy)
            else BackgroundMediaTask(this@RecordFragment, infoCopy, copy, 0))
      }
      codec.releaseOutputBuffer(index, false)
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
      Log.e(TAG, "Video codec $e")
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
      val index = muxer?.addTrack(format) ?: -1
      if (second) videoTrackIndex1 = index else videoTrackIndex = index
    }
  }

  /**
   * Both cameras encode 1280x720 H.264 at 4 Mbit/s and 30 frames a second, with a key frame every
   * second.
   */
  private fun videoFormat() = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720).apply {
    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
    setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
    setInteger(MediaFormat.KEY_FRAME_RATE, 30)
    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
  }

  fun setupVideoCodec() {
    // reset lets the encoder be configured again after an earlier recording.
    videoEncoder.reset()
    videoEncoder.setCallback(VideoCodecCallback(false), cameraHandler)
    videoEncoder.configure(videoFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    // The persistent surface stays the same Surface across resets, so a camera session that
    // already targets it need not be rebuilt.
    videoInputSurface?.let { videoEncoder.setInputSurface(it) }
  }

  fun setupVideoCodec1() {
    videoEncoder1.reset()
    videoEncoder1.setCallback(VideoCodecCallback(true), cameraHandler1)
    videoEncoder1.configure(videoFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    videoInputSurface1?.let { videoEncoder1.setInputSurface(it) }
  }

  /** Opens a capture session on the preview and encoder surfaces and starts the preview. */
  private fun startPreview(device: CameraDevice, preview: Surface?, encoder: Surface?, handler: Handler, second: Boolean) {
    @Suppress("DEPRECATION")
    device.createCaptureSession(listOfNotNull(preview, encoder), object : CameraCaptureSession.StateCallback() {
      override fun onConfigured(session: CameraCaptureSession) {
        if (second) cameraCaptureSession1 = session else cameraCaptureSession = session
        // Only the preview is a repeating target; the encoder surface is in the session but gets
        // no frames from this request.
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(preview) }.build()
        session.setRepeatingRequest(request, null, handler)
      }

      override fun onConfigureFailed(session: CameraCaptureSession) {
        Log.e(TAG, "Capture session failed")
      }
    }, handler)
  }

  /**
   * One class serves both cameras; second picks the device field, preview view, encoder surface
   * and thread.
   */
  private inner class CameraStateCallback(val second: Boolean) : CameraDevice.StateCallback() {
    override fun onOpened(device: CameraDevice) {
      if (second) {
        cameraDevice1 = device
        startPreview(device, surfaceView1.holder.surface, videoInputSurface1, cameraHandler1, true)
      } else {
        cameraDevice = device
        startPreview(device, surfaceView.holder.surface, videoInputSurface, cameraHandler, false)
      }
    }

    override fun onDisconnected(device: CameraDevice) {
      device.close()
      // Clearing the field keeps closeCameras from closing the device again.
      if (second) cameraDevice1 = null else cameraDevice = null
    }

    override fun onError(device: CameraDevice, error: Int) {
      // An error closes the device the same way a disconnect does before the dialog is shown.
      onDisconnected(device)
      // Posted so that the dialog is built on the main thread; a fragment with no view shows
      // nothing.
      view?.post {
        // Error codes without a message fall back to a generic text with the number.
        showError(CameraErrorMessages.ERROR_MESSAGES[error] ?: "Camera error $error", DialogActionListener(if (second) 1 else 0, this@RecordFragment))
      }
    }
  }

  private val cameraStateCallback: CameraDevice.StateCallback = CameraStateCallback(false)
  val cameraStateCallback1: CameraDevice.StateCallback = CameraStateCallback(true)

  /**
   * Not cancelable, so the dialog closes only through OK and its listener.
   */
  private fun showError(message: String, listener: DialogInterface.OnClickListener) {
    AlertDialog.Builder(requireActivity())
        .setTitle("Error")
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("OK", listener)
        .create()
        .show()
  }

  private fun granted(permission: String) =
      ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

  private fun setupCamera() {
    // Without camera permission setup stops here with a dialog and no camera is opened.
    if (!granted(Manifest.permission.CAMERA)) {
      showError("You may need to grant this app permissions to use the camera.", CameraErrorDialogListener(0, this))
      return
    }
    val ids = cameraManager.cameraIdList
    if (ids.isEmpty()) {
      showError("No camera found", CameraErrorDialogListener(1, this))
      return
    }
    try {
      // The modulo keeps a growing cameraIndex in range: index 5 with 2 cameras opens id 1.
      cameraManager.openCamera(ids[cameraIndex % ids.size], cameraStateCallback, cameraHandler)
    } catch (e: Exception) {
      showError("Can't open the camera: $e", CameraErrorDialogListener(2, this))
    }
  }

  /**
   * Sessions close before their devices, and all four fields are cleared so the next setup starts
   * fresh.
   */
  private fun closeCameras() {
    cameraCaptureSession?.close()
    cameraCaptureSession1?.close()
    cameraDevice?.close()
    cameraDevice1?.close()
    cameraCaptureSession = null
    cameraCaptureSession1 = null
    cameraDevice = null
    cameraDevice1 = null
  }

  /**
   * Encoders and persistent surfaces are made once per fragment, before any view, so camera
   * sessions opened later can include the encoder surfaces.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    cameraManager = requireContext().getSystemService(CameraManager::class.java)
    moviesDirectory.mkdirs()
    audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    videoEncoder1 = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    videoInputSurface = MediaCodec.createPersistentInputSurface()
    videoInputSurface1 = MediaCodec.createPersistentInputSurface()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.record_fragment, container, false)
    val ids = intArrayOf(R.id.record_toggle, R.id.switch_camera_button, R.id.close_button, R.id.settings_button,
        R.id.status_text, R.id.open_button, R.id.surface_view, R.id.surface_view1)
    val views = ids.map { ViewBindings.findChildViewById<View>(view, it) }
    // indexOf(null) gives the first missing view's position, which also indexes ids for the error
    // text.
    val missing = views.indexOf(null)
    if (missing >= 0) {
      throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(ids[missing])}")
    }
    binding = RecordFragmentBinding(view as ConstraintLayout, views[0] as ToggleButton, views[1] as Button,
        views[2] as Button, views[3] as Button, views[4] as TextView)
    // The open button and both previews are kept outside the binding.
    openButtonView = views[5]!!
    surfaceView = views[6] as ScaledSurfaceView
    surfaceView1 = views[7] as ScaledSurfaceView
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Only the first preview is given the encoder's size.
    surfaceView.setScaledSize(1280, 720)
    binding.recordToggle.setOnClickListener(RecordingClickListener(0, this))
    binding.settingsButton.setOnClickListener(ActionClickListener(0, this))
    openButtonView.setOnClickListener(FragmentClickListener(0, this))
    binding.closeButton.setOnClickListener { requireActivity().finish() }
    // Both cameras close first, and only the first camera is reopened, on the next id.
    binding.switchCameraButton.setOnClickListener {
      closeCameras()
      cameraIndex++
      setupCamera()
    }
    // Without the permission no AudioRecord is made, and the audio callback then queues empty
    // input.
    if (granted(Manifest.permission.RECORD_AUDIO)) {
      // The buffer is at least 4096 bytes; a negative error from getMinBufferSize also ends up as
      // 4096.
      val size = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, max(size, 4096))
      // A failed microphone shows a dialog but keeps the failed record in audioRecord.
      if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
        showError("Can't open the microphone", DeleteFileDialogListener(0, this))
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // The camera is reopened on every resume, since onPause closes it.
    setupCamera()
    // A task on the housekeeping thread is posted only when the record_video1 setting is on.
    if (preferences.getBoolean("record_video1", false)) housekeepingHandler.post(RecordingTask(this, 3))
    sensorManager = requireContext().getSystemService(SensorManager::class.java)?.also { manager ->
      for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)) {
        // Sensor types the device lacks are skipped; the rest deliver on the housekeeping thread
        // at game rate.
        manager.getDefaultSensor(type)?.let { manager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME, housekeepingHandler) }
      }
    }
    if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
      locationManager = requireContext().getSystemService(LocationManager::class.java)?.also {
        // GPS updates at most once a second with no minimum distance, on the housekeeping looper.
        it.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, housekeepingHandler.looper)
      }
    }
    binding.statusText.post(RecordingTask(this, 0))
  }

  override fun onPause() {
    // Leaving the screen mid-recording stops it and unchecks the toggle to match.
    if (recording) {
      binding.recordToggle.isChecked = false
      stopRecording()
    }
    sensorManager?.unregisterListener(sensorListener)
    locationManager?.removeUpdates(locationListener)
    closeCameras()
    super.onPause()
  }

  /** Shows the state of the recording and refreshes itself every second while the view lives. */
  fun updateStatus() {
    // Once the view is gone the once-a-second refresh ends, because this call no longer posts the
    // next one.
    val view = view ?: return
    binding.statusText.text = when {
      // Elapsed seconds since the start: started at 1000 s and now 1042 s shows REC 42 s.
      recording -> "REC ${System.currentTimeMillis() / 1000 - lastTimestamp} s"
      finalizing -> "Saving..."
      else -> "Ready"
    }
    view.postDelayed(RecordingTask(this, 1), 1000)
  }

  /** Stops the sources and finishes the file on the housekeeping thread. */
  fun stopRecording() {
    // finalizing makes the status read Saving..., and disabling both controls keeps a new
    // recording or settings change from starting while the file is finished.
    finalizing = true
    binding.recordToggle.isEnabled = false
    binding.settingsButton.isEnabled = false
    housekeepingHandler.post(RecordStopTask(this, 0))
  }
}
