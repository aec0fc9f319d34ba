/*
 * Lists recordings with pull-to-refresh. onCreateView checks the layout and builds the binding.
 * onViewCreated fills the lateinit list and swipe fields and wires an adapter whose row clicks
 * open the recording viewer. onResume reloads the recordings and redraws the list, relying on
 * onViewCreated having run first.
 */
package com.ee.fakeproof

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings
import app.recording.RecordingListRefreshListener
import com.ee.fakeproof.RecordingContent.loadRecordings
import com.ee.fakeproof.RecordingContent.recordings
import app.recording.ViewRecordingNavAction
import databinding.RecordingListFragmentBinding

class RecordingListFragment : Fragment() {

  companion object {
    const val defaultId = 0
  }

  /**
   * Non-null only between onCreateView and onDestroyView; onViewCreated reads it with !!.
   */
  private var binding: RecordingListFragmentBinding? = null
  private lateinit var recordingList: RecyclerView
  private lateinit var swipeRefresh: SwipeRefreshLayout

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.recording_list_fragment, container, false)
    // Make sure the required child views exist
    var missingId = R.id.recording_list
    // missingId moves on after each check passes, so the error names the first view not found. For
    // example, if the list and title exist but swipe_refresh does not, the message names
    // swipe_refresh.
    if (ViewBindings.findChildViewById<RecyclerView>(view, R.id.recording_list) != null) {
      missingId = R.id.recording_list_title
      val title = ViewBindings.findChildViewById<TextView>(view, R.id.recording_list_title)
      if (title != null) {
        missingId = R.id.swipe_refresh
        if (ViewBindings.findChildViewById<SwipeRefreshLayout>(view, R.id.swipe_refresh) != null) {
          val root = view as LinearLayout
          binding = RecordingListFragmentBinding(root, title)
          return root
        }
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  override fun onDestroyView() {
    // After the view goes, the looper behind the adapter's handler is stopped and the binding is
    // dropped. A new view builds a fresh adapter in onViewCreated.
    super.onDestroyView()
    (recordingList.adapter as RecordingListAdapter).handler.looper.quitSafely()
    binding = null
  }

  override fun onResume() {
    super.onResume()
    // Show loading wheel even if fast
    swipeRefresh.isRefreshing = true
    // On failure the dialog is not cancelable, and its one button dismisses it.
    if (!loadRecordings()) {
      // Alert dialog
      AlertDialog.Builder(context)
          .setTitle("Can't read default recordings directory!")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show()
    }
    // The list is redrawn and the refresh indicator is cleared whether loading succeeded or
    // failed.
    recordingList.adapter?.notifyDataSetChanged()
    swipeRefresh.isRefreshing = false
    Log.d("RecordFragment", "onResume")
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Show path
    binding!!.recordingListTitle.text = "Recordings Path: /storage/emulated/0/Movies/FakeProof"
    recordingList = view.findViewById<View>(R.id.recording_list) as RecyclerView
    recordingList.layoutManager = LinearLayoutManager(recordingList.context)
    // Row clicks navigate with the tapped item's fullPath. ViewRecordingFragment throws in
    // onCreate if it gets no non-null fullPath, so each item needs one.
    recordingList.adapter =
        RecordingListAdapter(recordings) {
          val action = ViewRecordingNavAction(it.fullPath)
          view.findNavController().navigate(action)
        }
    swipeRefresh = view.findViewById(R.id.swipe_refresh)
    swipeRefresh.setOnRefreshListener(RecordingListRefreshListener(this, swipeRefresh))
  }
}
