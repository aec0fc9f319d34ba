/*
 * Hosts the opening navigation flow in a full-screen, always-light window. onCreate inflates the
 * open_activity layout and checks that it contains open_nav_host_fragment before making the layout
 * the content view.
 */
package com.ee.fakeproof

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings

class OpenActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    supportActionBar?.hide()
    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    val view = layoutInflater.inflate(R.layout.open_activity, null, false)
    // If the container is absent, this throws a NullPointerException naming the missing resource,
    // so the activity never shows a layout without its navigation host.
    if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.open_nav_host_fragment) == null) {
      val resourceName = view.resources.getResourceName(R.id.open_nav_host_fragment)
      throw NullPointerException("Missing required view with ID: $resourceName")
    }
    val root = view as ConstraintLayout
    setContentView(root)
  }
}
