/*
 * Hosts the recording navigation flow. onCreate asks for location, camera, audio and storage
 * permissions, then builds a full-screen, light window that stays on. It attaches the
 * record_activity layout only after checking that the layout holds record_nav_host_fragment, and
 * replaces the StrictMode VM policy last.
 */
package com.ee.fakeproof

import android.Manifest
import android.os.Bundle
import android.os.StrictMode
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings

class RecordActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The request is asynchronous, so onCreate keeps building the screen without waiting for the
    // answer. Later code cannot assume that any of these permissions is granted.
    ActivityCompat.requestPermissions(
        this, arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA,
        Manifest.permission.INTERNET,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ), 0
    )

    delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    supportActionBar?.hide()
    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    // The screen stays on while this window is visible, on top of the full-screen flag set just
    // before.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val view = layoutInflater.inflate(R.layout.record_activity, null, false)
    if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.record_nav_host_fragment) == null) {
      val resourceName = view.resources.getResourceName(R.id.record_nav_host_fragment)
      throw NullPointerException("Missing required view with ID: $resourceName")
    }
    val root = view as ConstraintLayout
    setContentView(root)

    // Reset the VM policy to an empty one
    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
  }
}
