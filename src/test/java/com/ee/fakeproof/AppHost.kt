package com.ee.fakeproof

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import keystore.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.shadows.ShadowAudioRecord

/** The host's part of a run: the keystore, the server stand-in and the granted permissions. */
object AppHost {
  fun setUp() {
    AndroidKeyStoreProvider.install()
    StandInServer.start(System.getProperty("server.keystore"))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  /** The device the recorder uses: AAC and H.264 encoders that pass bytes through, a camera, sensors, GPS. */
  fun device() {
    val passThrough = ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough)
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // A microphone that gives 20 ms of silence a read, as a real one blocks until it has them.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        val size = minOf(sizeInBytes, 1764)
        buffer.put(ByteArray(size))
        return size
      }
    })
  }

  /** Starts the app, registers the name and returns the record screen. */
  fun recordScreen(name: String): RecordFragment {
    val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    waitFor("the register screen") { current(activity, R.id.record_nav_host_fragment) is RegisterFragment }
    val register = current(activity, R.id.record_nav_host_fragment) as RegisterFragment
    register.requireView().findViewById<EditText>(R.id.username).setText(name)
    waitFor("the free name") { register.view?.findViewById<Button>(R.id.button)?.isEnabled ?: true }
    register.view?.findViewById<Button>(R.id.button)?.performClick()
    waitFor("the record screen") { current(activity, R.id.record_nav_host_fragment) is RecordFragment }
    return current(activity, R.id.record_nav_host_fragment) as RecordFragment
  }

  /** Records for a moment with sensor events and GPS fixes along a short route; returns the file. */
  fun record(fragment: RecordFragment, fixes: Int = 3): File {
    val app = RuntimeEnvironment.getApplication()
    fragment.binding.recordToggle.performClick()
    waitFor("the recording to start") { fragment.recording }
    val name = fragment.lastFileName
    val sensors = app.getSystemService(SensorManager::class.java)
    for (i in 0 until fixes) {
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, 9.8f, i.toFloat()))
          .setTimestamp(System.nanoTime()).build())
      shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.0 + i * 0.001
        longitude = 11.0 + i * 0.001
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      })
      // The recorder asks for a fix a second at most.
      Thread.sleep(200)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }
    fragment.binding.recordToggle.performClick()
    waitFor("the buttons to be enabled again", 60000) { !fragment.finalizing && fragment.binding.recordToggle.isEnabled }
    return File(fragment.moviesDirectory, "$name.mp4")
  }

  /** Runs the main looper until the condition holds, failing after the timeout. */
  fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
      Thread.sleep(20)
    }
  }

  /** The fragment the nav host of the activity shows. */
  fun current(activity: AppCompatActivity, hostId: Int): Fragment? =
      activity.supportFragmentManager.findFragmentById(hostId)?.childFragmentManager?.fragments?.lastOrNull()

  /** What the screen shows: the fragment on top and its visible texts. */
  fun screen(activity: Activity, fragment: Fragment?): String {
    val texts = mutableListOf<String>()
    fun walk(view: View) {
      if (view.visibility != View.VISIBLE) return
      if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return "${activity.javaClass.simpleName} > ${fragment?.javaClass?.simpleName}: ${texts.joinToString(" | ")}"
  }
}
