/*
 * Opens the settings screen from the record screen and checks that the preferences it writes
 * affect the app. One test turns location off and records, expecting no location track. Two others
 * open the clear-identity dialog: confirming empties the username, deletes UserKey and finishes
 * the activity, while cancelling leaves both as they were. The helpers share the activity's nav
 * host and go through AppHost for registration and recording.
 */
package com.ee.fakeproof

import android.content.DialogInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.recording.SignatureHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
  @Before
  fun setUp() {
    AppHost.setUp()
    AppHost.device()
  }

  /**
   * The settings button replaces the record screen in the same nav host, so the test waits for
   * SettingsFragment there.
   */
  private fun settings(record: RecordFragment): SettingsFragment {
    record.binding.settingsButton.performClick()
    val activity = record.requireActivity() as RecordActivity
    AppHost.waitFor("the settings") { AppHost.current(activity, R.id.record_nav_host_fragment) is SettingsFragment }
    return AppHost.current(activity, R.id.record_nav_host_fragment) as SettingsFragment
  }

  /**
   * Lists the track mime types in the order the extractor reports them.
   */
  private fun tracks(path: String) = MediaExtractor().run {
    setDataSource(path)
    (0 until trackCount).map { getTrackFormat(it).getString(MediaFormat.KEY_MIME) }
  }

  @Test
  fun aSwitchChangedHereChangesTheNextRecording() {
    val record = AppHost.recordScreen("settings1")
    val settings = settings(record)
    // Clicking the switch flips it; the check below reads with a default of true, so it passes
    // only if false was actually stored.
    settings.findPreference<SwitchPreferenceCompat>("record_location")!!.performClick()
    assertFalse(PreferenceManager.getDefaultSharedPreferences(settings.requireContext()).getBoolean("record_location", true))
    val activity = settings.requireActivity() as RecordActivity
    // Going back must show the record screen again before a recording can start.
    activity.onBackPressed()
    AppHost.waitFor("the record screen") { AppHost.current(activity, R.id.record_nav_host_fragment) is RecordFragment }
    val file = AppHost.record(AppHost.current(activity, R.id.record_nav_host_fragment) as RecordFragment)
    // Audio and video tracks are added in the order their encoders start.
    assertEquals(listOf("application/metadata", "application/sensor"), tracks(file.path).take(2))
    // Checked against the full list, since the location track could otherwise come after the first
    // two.
    assertFalse("application/location" in tracks(file.path))
  }

  /**
   * Registers a fresh name, opens settings and taps the clear entry; the dialog is taken as the
   * latest one Robolectric has shown.
   */
  private fun clearDialog(name: String): Pair<SettingsFragment, AlertDialog> {
    val settings = settings(AppHost.recordScreen(name))
    settings.findPreference<Preference>("clear_identity")!!.performClick()
    return settings to ShadowDialog.getLatestDialog() as AlertDialog
  }

  @Test
  fun clearEmptiesTheNameAndRemovesTheUserKey() {
    val (settings, dialog) = clearDialog("settings2")
    val preferences = PreferenceManager.getDefaultSharedPreferences(settings.requireContext())
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Clearing stores an empty username rather than removing the key, so the test waits for "" and
    // not for null.
    AppHost.waitFor("the clear") { preferences.getString("username", null) == "" }
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("UserKey"))
    assertFalse(SignatureHelper.hasUserKey)
    // After clearing, the activity finishes itself.
    assertTrue(settings.requireActivity().isFinishing)
  }

  @Test
  fun cancelKeepsTheNameAndTheKey() {
    val (settings, dialog) = clearDialog("settings3")
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    // The dialog closes through the looper, so the test waits before checking that nothing
    // changed.
    AppHost.waitFor("the dialog to close") { !dialog.isShowing }
    assertEquals("settings3", PreferenceManager.getDefaultSharedPreferences(settings.requireContext()).getString("username", ""))
    assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("UserKey"))
  }
}
