/*
 * Lets the user pick or reuse a username and checks it off the main thread. Checks are
 * UsernameTask posts on networkHandler, whose thread starts with the fragment and quits in
 * onDestroy. Results come back through handleCheckResult, the one place here that enables confirm.
 * A stored name is shown read-only and checked at once; a typed name is checked after each edit
 * once it is six characters long.
 */
package com.ee.fakeproof

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewbinding.ViewBindings
import app.jobs.UsernameTask
import app.recording.AlphanumericInputFilter
import app.recording.RecordingClickListener
import app.recording.UiReplyRunnable
import app.recording.UsernameTakenRunnable
import databinding.RegisterFragmentBinding
import tasks.DispatchRunnable

class RegisterFragment : Fragment() {

  companion object {
    const val defaultId = 0
  }

  /**
   * The thread is started at construction so that the handler below can take its looper. It
   * survives a rebuilt view and is quit only in onDestroy.
   */
  private val networkThread: HandlerThread = HandlerThread("NetworkThread").also {
    it.start()
  }
  private val networkHandler: Handler = Handler(networkThread.looper)
  /**
   * Public, and non-null only between onCreateView and onDestroyView; every use here goes through
   * !!.
   */
  var binding: RegisterFragmentBinding? = null
  private val usernameFilter = AlphanumericInputFilter()

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.register_fragment, container, false)
    // Make sure the required child views exist
    var missingId = R.id.button
    // Each passed check moves missingId on, so the error names the first absent view, checked in
    // the order button, imageView, loading, username.
    val button = ViewBindings.findChildViewById<Button>(view, R.id.button)
    if (button != null) {
      val root = view as ConstraintLayout
      missingId = R.id.imageView
      if (ViewBindings.findChildViewById<ImageView>(view, R.id.imageView) != null) {
        missingId = R.id.loading
        val loading = ViewBindings.findChildViewById<ProgressBar>(view, R.id.loading)
        if (loading != null) {
          missingId = R.id.username
          val usernameText = ViewBindings.findChildViewById<EditText>(view, R.id.username)
          if (usernameText != null) {
            binding = RegisterFragmentBinding(root, button, loading, usernameText)
            return root
          }
        }
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  /**
   * A check that is already running on the thread is not interrupted by removing the callbacks.
   */
  override fun onDestroyView() {
    // Any checks still queued are discarded before the binding is cleared.
    networkHandler.removeCallbacksAndMessages(null)
    super.onDestroyView()
    binding = null
  }

  override fun onDestroy() {
    super.onDestroy()
    networkThread.quit()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Load existing username if not empty
    val context: Context = requireContext()
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    // The default is an empty string when no name is stored, which skips the read-only path below.
    val username = sharedPreferences.getString("username", "")

    binding!!.username.apply {
      // Apply characters filter
      filters = arrayOf<InputFilter>(usernameFilter)
      // Default state is invisible
      binding!!.loading.visibility = View.GONE
      // The text is set before the watcher is added, so filling in a stored name triggers neither
      // the length rule nor a second check.
      setText(username)
      // If existing username, disable editing and check it
      if (username != null && username != "") {
        // Disable and check username
        binding!!.username.setSelectAllOnFocus(false)
        binding!!.username.requestFocus()
        binding!!.username.isEnabled = false
        // A stored name skips the length rule. It is checked through startUsernameCheck, which
        // gives the task the shared preferences instead of the view.
        startUsernameCheck(username)
      }
      // While typing check for availability
      addTextChangedListener(
          object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
              val username = binding!!.username.text.toString()
              // Five characters or fewer disable confirm and show an error. Six or more post one
              // task per edit, so typing "abcdefg" posts checks for "abcdef" and then "abcdefg".
              if (username.length < 6) {
                // Not checking
                binding!!.button.isEnabled = false
                val message = "Username too short!"
                binding!!.username.error = message
              } else {
                // In Progress...
                binding!!.loading.visibility = View.VISIBLE
                networkHandler.post(UsernameTask(username, view, this@RegisterFragment, 3))
              }
            }

            override fun beforeTextChanged(
              charSequence: CharSequence, i: Int, i1: Int,
              i2: Int
            ) {
            }

            // Reset state on change
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
              // Every edit disables confirm first; only a later handleCheckResult turns it back
              // on.
              binding!!.button.isEnabled = false
            }
          }
      )
    }

    // Set on click listener
    val startRecordingListener = RecordingClickListener(1, this)
    binding!!.button.setOnClickListener(startRecordingListener)
  }

  /**
   * Replies are matched by substring in the order shown, so a reply holding both UNKNOWN and OK
   * takes the first branch. UNKNOWN enables confirm, OK marks the name as taken, and FAIL passes
   * the reply on. The loading bar is hidden afterwards in all cases, and the binding must still be
   * set.
   */
  fun handleCheckResult(result: String) {
    if (result.contains("UNKNOWN")) {
      // Enable confirm button
      binding!!.button.isEnabled = true
    } else if (result.contains("OK")) {
      // Disable confirm button
      binding!!.button.isEnabled = false
      Log.d("RegisterFragment", "CHECK: Username already exists!")

      // view?.post drops the follow-up silently when the view is already gone.
      view?.post(UsernameTakenRunnable(2, this))
    } else if (result.contains("FAIL")) {
      // Disable confirm button
      binding!!.button.isEnabled = false
      Log.d("RegisterFragment", "CHECK: FAIL!")

      view?.post(UiReplyRunnable(this, result, 0))
    } else if (result.contains("")) {
      // Disable confirm button
      binding!!.button.isEnabled = false
      Log.d("RegisterFragment", "CHECK: No reply from server!")

      view?.post(DispatchRunnable(4, this))
    }

    // Disable loading UI
    binding!!.loading.visibility = View.GONE
  }

  /**
   * Needs an attached fragment and a live binding, because requireContext throws otherwise and the
   * binding is read with !!.
   */
  fun startUsernameCheck(username: String) {
    // Enable loading UI
    binding!!.loading.visibility = View.VISIBLE
    val context = requireContext()
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    networkHandler.post(UsernameTask(username, sharedPreferences, this, 2))
  }
}
