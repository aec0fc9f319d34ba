package com.ee.fakeproof

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBindings
import app.jobs.SetupTask
import app.recording.SignatureHelper

/**
 * A simple [Fragment] subclass.
 */
class InitializeCryptoFragment : Fragment() {

  companion object {
    const val defaultId = 0
  }

  /**
   * The thread starts as soon as the fragment is built, so the handler below can take its looper.
   * It is stopped in onDestroy, so a view created again still has it.
   */
  private val cryptoThread: HandlerThread = HandlerThread("InitializeCryptoThread").also {
    it.start()
  }
  private val cryptoHandler: Handler = Handler(cryptoThread.looper)

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(
        R.layout.initialize_crypto_fragment, container, false
    )
    val layout = view as ConstraintLayout
    // Make sure the required child views exist
    var missingId = R.id.crypto_progress
    // The checks run in order, and missingId moves forward before each one, so the exception names
    // the first view that is absent.
    if (ViewBindings.findChildViewById<ProgressBar>(view, R.id.crypto_progress) != null) {
      missingId = R.id.imageView2
      if (ViewBindings.findChildViewById<ImageView>(view, R.id.imageView2) != null) {
        return layout
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  override fun onDestroy() {
    super.onDestroy()
    // quitSafely lets tasks that are already due finish before the looper stops.
    cryptoThread.quitSafely()
  }

  override fun onResume() {
    super.onResume()
    if (SignatureHelper.loggingEnabled &&
        SignatureHelper.verboseEnabled &&
        SignatureHelper.traceEnabled
    ) {
      // All flags set, continue to registration
      val action =
          ActionOnlyNavDirections(R.id.action_crypto_fragment_to_register_fragment)
      findNavController().navigate(action)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // When all three flags are already set, setup is skipped here and onResume moves on to
    // registration instead.
    if (SignatureHelper.loggingEnabled &&
        SignatureHelper.verboseEnabled &&
        SignatureHelper.traceEnabled
    ) {
      return
    }
    // Run on the background thread
    cryptoHandler.post(SetupTask(this, 1, view))
  }
}
