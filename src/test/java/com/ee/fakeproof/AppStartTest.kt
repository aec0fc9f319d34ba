/*
 * Checks that each activity starts and shows its first screen, printing what that screen shows so
 * a run leaves a readable trace. Each test builds its activity through Robolectric after the
 * shared host setup and reads the top fragment of that activity's nav host.
 */
package com.ee.fakeproof

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Both activities start in their host and show their first screens; run alone, it is the start command. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Before
  fun setUp() = AppHost.setUp()

  @Test
  fun recordActivityStartsOnKeySetupThenAsksForAName() {
    val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
    val first = AppHost.current(activity, R.id.record_nav_host_fragment)
    println(AppHost.screen(activity, first))
    // Key setup can be over before the first look, so the register screen is also accepted as the
    // first screen.
    assertTrue(first is InitializeCryptoFragment || first is RegisterFragment)
    // The register screen may appear only after the looper has run the key setup, so the test
    // waits for it instead of asserting it at once.
    AppHost.waitFor("the register screen") { AppHost.current(activity, R.id.record_nav_host_fragment) is RegisterFragment }
    println(AppHost.screen(activity, AppHost.current(activity, R.id.record_nav_host_fragment)))
  }

  @Test
  fun openActivityShowsTheRecordingsList() {
    val activity = Robolectric.buildActivity(OpenActivity::class.java).setup().get()
    val fragment = AppHost.current(activity, R.id.open_nav_host_fragment)
    println(AppHost.screen(activity, fragment))
    assertTrue(fragment is RecordingListFragment)
  }
}
