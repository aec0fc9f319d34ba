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
