/*
 * Exercises OpenActivity: the recordings list, the viewer's verification of real, tampered,
 * damaged and broken files, the map page, and deleting. Files are written straight into the movies
 * directory that RecordFragment reports, then the list is laid out by hand so its view holders
 * exist. Opening an item shows ViewRecordingFragment, and the helper waits for the verification
 * summary before the test reads its result.
 */
package com.ee.fakeproof

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import androidx.viewpager2.widget.ViewPager2
import app.recording.ViewRecordingMapFragment
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
  private lateinit var movies: File
  /**
   * Kept so a test can pause and resume the activity that list() built.
   */
  private lateinit var controller: ActivityController<OpenActivity>

  @Before
  fun setUp() {
    AppHost.setUp()
    AppHost.device()
    // A RecordFragment is made only to get the movies directory, which is created so that files
    // can be written before the list loads.
    movies = RecordFragment().moviesDirectory.apply { mkdirs() }
  }

  private fun list(): Pair<OpenActivity, RecyclerView> {
    controller = Robolectric.buildActivity(OpenActivity::class.java).setup()
    val activity = controller.get()
    AppHost.waitFor("the list") { activity.findViewById<RecyclerView>(R.id.recording_list) != null }
    val list = activity.findViewById<RecyclerView>(R.id.recording_list)
    // RecyclerView creates view holders only during layout, so the list is measured and laid out
    // at 1000 by 2000 by hand.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    return activity to list
  }

  /** Opens the viewer on the list item and waits for its verification to end; returns the summary. */
  private fun verify(name: String): Pair<OpenActivity, ViewRecordingFragment> {
    val (activity, list) = list()
    // The position comes from the list's data, so the item can be found even when it is off
    // screen.
    val position = RecordingContent.recordings.indexOfFirst { it.name == name }
    list.scrollToPosition(position)
    // A second layout after the scroll binds a holder at that position so it can be clicked.
    list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    AppHost.waitFor("the viewer") { AppHost.current(activity, R.id.open_nav_host_fragment) is ViewRecordingFragment }
    val viewer = AppHost.current(activity, R.id.open_nav_host_fragment) as ViewRecordingFragment
    // Verification can take long, so this wait allows 60 seconds before failing.
    AppHost.waitFor("the summary", 60000) {
      activity.findViewById<TextView>(R.id.verification_summary)?.text?.startsWith("Verification: Summary") == true
    }
    return activity to viewer
  }

  @Test
  fun listShowsNewestNameFirstWithSizes() {
    // 3 MiB against 10 bytes: the sizes below read "3 Mb" and "0 Mb".
    File(movies, "FakeProof_20240101_000000.mp4").writeBytes(ByteArray(3 * 1024 * 1024))
    File(movies, "FakeProof_20250101_000000.mp4").writeBytes(ByteArray(10))
    val (_, list) = list()
    val first = list.findViewHolderForAdapterPosition(0) as RecordingListAdapter.RecordingViewHolder
    val second = list.findViewHolderForAdapterPosition(1) as RecordingListAdapter.RecordingViewHolder
    // The file with the later name comes first.
    assertEquals("FakeProof_20250101_000000.mp4", first.pathView.text)
    assertEquals("0 Mb", first.sizeView.text)
    assertEquals("3 Mb", second.sizeView.text)

    // Pulling to refresh shows a recording that arrived since.
    File(movies, "FakeProof_20260101_000000.mp4").writeBytes(ByteArray(10))
    val swipe = (list.parent as SwipeRefreshLayout)
    // The refresh listener is read from SwipeRefreshLayout's private field, so the refresh runs
    // without a swipe gesture.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
    (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    assertEquals(3, list.adapter!!.itemCount)
    // Once the refresh has reloaded, the spinner must be off.
    assertFalse(swipe.isRefreshing)

    // Coming back to the list shows a recording that arrived while it was away.
    list.layout(0, 0, 1000, 2000)
    File(movies, "FakeProof_20270101_000000.mp4").writeBytes(ByteArray(10))
    // Pausing and resuming makes the list load again, so the file written while it was away is
    // listed.
    controller.pause().resume()
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    assertEquals("FakeProof_20270101_000000.mp4", (list.findViewHolderForAdapterPosition(0) as RecordingListAdapter.RecordingViewHolder).pathView.text)
  }

  @Test
  fun aRecordingVerifiesATamperedCopyGradesLowerAndTheMapShowsTheRoute() {
    val fragment = AppHost.recordScreen("verifier1")
    // With video off the viewer shows only the Video and Map tabs checked below.
    PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().putBoolean("record_video", false).commit()
    val file = AppHost.record(fragment)

    val (activity, viewer) = verify(file.name)
    val verification = viewer.getVerification()
    val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
    assertEquals(listOf("Video", "Map"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    val verdicts = verification.safetyNetResponse.split(" ")
    assertTrue(verdicts.containsAll(listOf("OK_RECORDING", "OK_USERNAME", "OK_HASH_MATCH", "OK_USER_SIGNATURE",
        "OK_APP_SIGNATURE", "OK_TIMESTAMP_MATCH", "OK_SAFETY_NET_NONCE", "OK_SAFETY_NET_APKPACKAGENAME")))
    // The full set of OK verdicts must give a score of 35.
    assertEquals(35L, verification.score)
    val details = activity.findViewById<TextView>(R.id.verification_details).text.toString()
    println(activity.findViewById<TextView>(R.id.verification_summary).text.toString() + "\n" + details)
    assertTrue(details.contains(file.nameWithoutExtension) && details.contains("verifier1"))
    // Text of the OpenTimestamps result as the details show it.
    assertTrue(details.contains("OpenTimestamp: {BITCOIN=VerifyResult("))

    // The map page draws the recorded route.
    activity.findViewById<ViewPager2>(R.id.view_pager).currentItem = 1
    // The map fragment is made only when its page is selected, so the test waits until it has a
    // view.
    AppHost.waitFor("the map") { viewer.childFragmentManager.fragments.any { it is ViewRecordingMapFragment && it.view != null } }
    val map = activity.findViewById<MapView>(R.id.map_view)
    // Two annotation managers are expected: the polyline route at index 0 and the circle markers
    // at index 1.
    AppHost.waitFor("the route") { map.annotations.managers.size == 2 }
    val route = (map.annotations.managers[0] as PolylineAnnotationManager).annotations[0].points
    assertEquals(verification.locationPoints, route)
    // One route point per GPS fix sent by AppHost.record.
    assertEquals(3, route.size)
    assertEquals(listOf("green", "red"), (map.annotations.managers[1] as CircleAnnotationManager).annotations.map { it.circleColor })
    // The camera is centred on the first route point.
    assertEquals(route[0], map.getMapboxMap().camera!!.center)

    // One byte of a sensor sample changed: the hash no longer matches and the grade drops.
    val bytes = file.readBytes()
    val sensorSample = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1).array()
    // Finds the first place where the 4-byte little-endian int 1 appears with a zero byte five
    // bytes before it; the byte 20 bytes past that match is then changed.
    val at = (0 until bytes.size - 4).first { i -> (0 until 4).all { bytes[i + it] == sensorSample[it] } && bytes[i - 5] == 0.toByte() }
    bytes[at + 20] = (bytes[at + 20] + 1).toByte()
    val copy = File(movies, "FakeProof_tampered.mp4").apply { writeBytes(bytes) }
    // The copy is opened through the list like any recording.
    val tampered = verify(copy.name).second.getVerification()
    assertFalse(tampered.safetyNetResponse.contains("OK_HASH_MATCH"))
    // With the hash check failed the score falls from 35 to 25.
    assertEquals(25L, tampered.score)

    // A damaged copy, its start time no number and its timestamp no Base64, still ends with a grade.
    val damaged = file.readBytes()
    // ISO-8859-1 maps each byte to one char, so an index in the string is the same index in the
    // byte array; the first char after each key is overwritten with '!'.
    for (key in listOf("start_timestamp:", "ots_timestamp:")) damaged[String(damaged, Charsets.ISO_8859_1).indexOf(key) + key.length] = '!'.code.toByte()
    val garbled = verify(File(movies, "FakeProof_damaged.mp4").apply { writeBytes(damaged) }.name).second.getVerification()
    // The file hash covers track 1 onward only, so edits to the metadata track keep the hash match
    // while the timestamp check fails.
    assertTrue(garbled.safetyNetResponse.contains("OK_HASH_MATCH") && !garbled.safetyNetResponse.contains("OK_TIMESTAMP_MATCH"))
  }

  @Test
  fun deleteRemovesTheFileAfterConfirming() {
    // A few bytes of text under a recording's name: it ends as Broken, with no player shown.
    val file = File(movies, "FakeProof_gone.mp4").apply { writeText("no recording") }
    val (activity, _) = verify(file.name)
    // Text that is not a media file ends with the Broken summary.
    assertEquals("Verification: Summary: Broken", activity.findViewById<TextView>(R.id.verification_summary).text.toString())
    // Neither video view is shown for a broken file.
    assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.video_view, R.id.video_view1).map { activity.findViewById<View>(it).visibility })
    activity.findViewById<android.widget.Button>(R.id.delete_button).performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // The file is deleted only after the dialog's positive button is pressed.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppHost.waitFor("the delete") { !file.exists() }
    // After deleting, the viewer goes back to the recordings list.
    AppHost.waitFor("the list again") { AppHost.current(activity, R.id.open_nav_host_fragment) is RecordingListFragment }
  }
}
