/*
 * Shows one recording in two tabs, verification first and a map second. Both are backed by a
 * MediaVerifier built in onCreate from the required fullPath argument. The verifier lives as long
 * as the fragment, not the view: its two handler loopers quit in onDestroy, while the binding is
 * dropped in onDestroyView. Once the view exists, verification starts with a post to the
 * verifier's verifyHandler.
 */
package com.ee.fakeproof

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.recording.MediaVerifier
import app.recording.SdkCallbackAdapter
import app.recording.VerificationFragment
import app.recording.ViewRecordingFragmentArgs
import app.recording.ViewRecordingMapFragment
import databinding.ViewRecordingFragmentBinding
import tasks.DispatchRunnable

class ViewRecordingFragment : Fragment() {

  companion object {
    const val defaultId = 0
  }

  private var binding: ViewRecordingFragmentBinding? = null
  private lateinit var verification: MediaVerifier

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Read the navigation arguments
    val bundle = requireArguments()
    bundle.classLoader = ViewRecordingFragmentArgs::class.java.classLoader
    // A missing key and a key mapped to null are rejected separately, both with
    // IllegalArgumentException, so fullPath is never null past this point.
    if (!bundle.containsKey("fullPath")) {
      throw IllegalArgumentException("Required argument \"fullPath\" is missing and does not have an android:defaultValue")
    }
    val fullPath = bundle.getString("fullPath")
        ?: throw IllegalArgumentException("Argument \"fullPath\" is marked as non-null but was passed a null value.")
    val args = ViewRecordingFragmentArgs(fullPath)
    verification = MediaVerifier(args.fullPath)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.view_recording_fragment, container, false)
    // Make sure the required child views exist
    var missingId = R.id.tab_layout
    val tabLayout = ViewBindings.findChildViewById<TabLayout>(view, R.id.tab_layout)
    if (tabLayout != null) {
      missingId = R.id.view_pager
      val viewPager = ViewBindings.findChildViewById<ViewPager2>(view, R.id.view_pager)
      if (viewPager != null) {
        val root = view as LinearLayout
        binding = ViewRecordingFragmentBinding(root, tabLayout, viewPager)
        return root
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }

  override fun onDestroy() {
    super.onDestroy()
    // quitSafely lets messages that are already due run, drops later ones, and turns away any
    // further posts.
    verification.verifyHandler.looper.quitSafely()
    verification.otsHandler.looper.quitSafely()
  }

  /**
   * The pager gets its adapter before the mediator attaches, which TabLayoutMediator requires.
   * Swiping is then turned off, so pages change only through the tabs.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    (binding!!.viewPager as ViewPager2).setAdapter(RecordingPagerAdapter(this@ViewRecordingFragment))
    // Link the tab layout with the pager
    TabLayoutMediator(
        binding!!.tabLayout as TabLayout, binding!!.viewPager as ViewPager2,
        SdkCallbackAdapter()
    ).attach()
    (binding!!.viewPager as ViewPager2).isUserInputEnabled = false
    val mediaVerifier = getVerification()
    // Verification starts only after the pager and tabs are set up, and it runs on the verifier's
    // own looper, not on the main thread.
    mediaVerifier.verifyHandler.post(DispatchRunnable(5, mediaVerifier))
  }

  /**
   * This reads a lateinit set in onCreate, so calling it earlier throws
   * UninitializedPropertyAccessException.
   */
  fun getVerification(): MediaVerifier {
    return this.verification
  }

  // Pager adapter for the recording tabs
  class RecordingPagerAdapter(fragment: Fragment) :
    FragmentStateAdapter(fragment) {
    /**
     * The count fixes the positions at 0 and 1: position 0 gives VerificationFragment and any
     * other gives the map.
     */
    override fun getItemCount(): Int {
      return 2 // 2 tabs
    }

    override fun createFragment(position: Int): Fragment =
        if (position == 0) VerificationFragment() else ViewRecordingMapFragment()
  }
}
