package com.ee.fakeproof

import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import app.recording.SignatureHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StandInServer
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
  @Before
  fun setUp() = AppHost.setUp()

  /**
   * Builds a fresh RecordActivity and waits until key setup has moved on to the register screen.
   */
  private fun registerScreen(): Pair<RecordActivity, RegisterFragment> {
    val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    AppHost.waitFor("the register screen") { AppHost.current(activity, R.id.record_nav_host_fragment) is RegisterFragment }
    return activity to AppHost.current(activity, R.id.record_nav_host_fragment) as RegisterFragment
  }

  /**
   * requireView is read on every call, so these helpers follow a view that has been made again.
   */
  private fun RegisterFragment.field() = requireView().findViewById<EditText>(R.id.username)
  private fun RegisterFragment.button() = requireView().findViewById<Button>(R.id.button)

  @Test
  fun firstStartCreatesBothKeysAndRegistersANewName() {
    val (activity, fragment) = registerScreen()
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    assertTrue(keyStore.containsAlias("UserKey") && keyStore.containsAlias("AppKey"))
    // The helper's own flag has to agree with the keystore.
    assertTrue(SignatureHelper.hasUserKey)

    // The length error is set as soon as the text changes, with no wait for the server.
    fragment.field().setText("short")
    assertEquals("Username too short!", fragment.field().error)
    fragment.field().setText("newuser1")
    // The button is enabled only after the server has replied that the name is free.
    AppHost.waitFor("the free name to enable the button") { fragment.button().isEnabled }
    fragment.button().performClick()
    AppHost.waitFor("the record screen") { AppHost.current(activity, R.id.record_nav_host_fragment) is RecordFragment }
    assertEquals("newuser1", PreferenceManager.getDefaultSharedPreferences(activity).getString("username", ""))
    // The server's user table has to hold the name as well as the local preferences.
    assertTrue(StandInServer.users.containsKey("newuser1"))

    // The next start keeps the keys and logs the saved name in.
    val userKey = keyStore.getCertificate("UserKey").publicKey
    val again = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    // With a saved name the second start skips the register screen and goes straight to recording.
    AppHost.waitFor("the saved name to log in") { AppHost.current(again, R.id.record_nav_host_fragment) is RecordFragment }
    // An unchanged public key shows that the second start did not make a new user key.
    assertEquals(userKey, keyStore.getCertificate("UserKey").publicKey)
  }

  @Test
  fun checkRepliesReachTheNameField() {
    val (_, fragment) = registerScreen()
    // A view made again, as on return from the back stack, still has its names checked.
    fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
    fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
    // Seeds the server so this name is reported as taken.
    StandInServer.users["takenname"] = "key"
    fragment.field().setText("takenname")
    AppHost.waitFor("the taken name") { fragment.field().error == "Username already exists!" }
    assertFalse(fragment.button().isEnabled)

    fragment.field().setText("abcdefghijklmnopqrstuvwxyz")
    // The server's refusal code is shown in the field as it is.
    AppHost.waitFor("the server's refusal") { fragment.field().error == "FAIL_USERNAME_TOO_LONG" }

    // With the server down no reply comes back; the finally block starts it again with the same
    // keystore for the tests that follow.
    StandInServer.stop()
    try {
      fragment.field().setText("nobodyhome")
      AppHost.waitFor("no reply") { fragment.field().error == "No reply from server!" }
    } finally {
      StandInServer.start(System.getProperty("server.keystore"))
    }
  }

  @Test
  fun alphanumericFilterDropsOtherCharacters() {
    val (_, fragment) = registerScreen()
    fragment.field().setText("ab-cd")
    // Text holding a disallowed character is dropped whole, not just that character, so "ab-cd"
    // leaves the field empty.
    assertEquals("", fragment.field().text.toString())
    fragment.field().setText("user01")
    assertEquals("user01", fragment.field().text.toString())
  }
}
