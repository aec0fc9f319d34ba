/*
 * Robolectric tests, each on freshly built objects, that check: the solver's goal row choosing a
 * pivot and taking in a tableau row; substitution of a solved variable; a state flow's handling of
 * null and equal values; a delegating TLS socket adapter; NoOptions equality; a vetoing observable
 * property; unsigned byte reading; a fragment attach listener that filters by tag; and a
 * main-looper handler. The solver tests share one helper that lays goal coefficients into each
 * variable's coefficient array. The fragment and handler tests rely on Robolectric to build the
 * activity and run queued looper work.
 */
package pieces

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.bytes.ByteUtils
import app.mainthread.MainThreadHandler
import app.state.StateFlowImpl
import auth.NoOptions
import delegates.ObservableProperty
import fragments.FragmentDetachListener
import fragments.FragmentTagHost
import http.Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import solver.ArrayRow
import solver.Cache
import solver.LinearSystem
import solver.PriorityGoalRow
import solver.SolverVariable
import tls.DelegatingSocketAdapter
import tls.SocketAdapter
import java.math.BigInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.reflect.KProperty

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
  /**
   * Lays the given coefficients backwards from index 8, with the first in slot 8 and the next in
   * slot 7, so variable(0, -1f) stores -1 at coefficients[8]; the array needs at least 9 slots.
   */
  private fun variable(id: Int, vararg coefficients: Float) = SolverVariable(0).apply {
    this.id = id
    coefficients.forEachIndexed { i, c -> this.coefficients[8 - i] = c }
  }

  @Test
  fun goalRowPicksThePivotAndTakesInATableauRow() {
    val goal = PriorityGoalRow(Cache())
    val a = variable(0, -1f)
    val b = variable(1, -2f)
    val c = variable(2, 1f)
    listOf(a, b, c).forEach { goal.addRow(it) }
    // With nothing excluded, the test expects the most negative coefficient: b's -2 ahead of a's
    // -1.
    assertSame(b, goal.getPivotCandidate(BooleanArray(3)))
    // The flags are indexed by variable id, so true at index 1 excludes b, and a's -1 comes next.
    assertSame(a, goal.getPivotCandidate(booleanArrayOf(false, true, false)))

    // a = 3 + 2 d + 1 c: a leaves the goal, d comes in with a's coefficients doubled, c's add up.
    val d = variable(3)
    val row = ArrayRow(Cache()).apply {
      variable = a
      constant = 3f
      put(d, 2f)
      put(c, 1f)
    }
    goal.updateFromRow(LinearSystem(), row, false)
    assertFalse(a.inGoal)
    // Worked through: d gets a's -1 times 2 = -2, and c's own 1 plus -1 times 1 = 0, which is why
    // c leaves the goal too.
    assertEquals(-2f, d.coefficients[8])
    assertEquals(0f, c.coefficients[8])
    assertFalse(c.inGoal)
    assertEquals(9f, goal.constant)
  }

  @Test
  fun substitutingAValueMovesItIntoTheRowConstant() {
    val x = variable(0)
    // The row is never given to a system, so the test expects put to make it a client of x; 2
    // times 5 then lands in the constant as 10.
    val row = ArrayRow(Cache()).apply { put(x, 2f) }
    x.substituteValue(LinearSystem(), 5f)
    assertEquals(10f, row.constant)
    assertEquals(0, row.variables.size())
    assertEquals(0, x.clientCount)
  }

  @Test
  fun stateFlowKeepsNullAndIgnoresAnEqualValue() {
    val flow = StateFlowImpl<String>("a")
    flow.value = null
    assertNull(flow.value)
    flow.value = "b"
    val sequence = flow.sequence
    // This is a distinct String instance equal to "b": the flow must compare by equals, so the
    // sequence must not change.
    flow.value = String("b".toCharArray())
    assertEquals("b", flow.value)
    assertEquals(sequence, flow.sequence)
  }

  @Test
  fun socketAdapterMakesItsDelegateOnceForASupportedSocket() {
    var created = 0
    val delegate = object : SocketAdapter {
      override fun isSupported(socket: SSLSocket) = true
      override fun isAvailable() = true
      override fun getSelectedProtocol(socket: SSLSocket) = "h2"
      override fun configureProtocols(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {}
    }
    var supported = false
    val adapter = DelegatingSocketAdapter(object : DelegatingSocketAdapter.SocketAdapterFactory {
      override fun isSupported(socket: SSLSocket) = supported
      override fun create(socket: SSLSocket): SocketAdapter = delegate.also { created++ }
    })
    val socket = SSLSocketFactory.getDefault().createSocket() as SSLSocket
    // While the factory reports the socket unsupported, null comes back; the later asserts expect
    // this refusal not to stick, and expect a single delegate to be made and reused.
    assertNull(adapter.getSelectedProtocol(socket))
    supported = true
    assertEquals("h2", adapter.getSelectedProtocol(socket))
    adapter.configureProtocols(socket, null, listOf(Protocol.HTTP_2))
    assertEquals(1, created)
  }

  @Test
  fun noOptionsAreAllEqual() {
    assertEquals(NoOptions.INSTANCE, NoOptions())
    assertEquals(NoOptions.INSTANCE.hashCode(), NoOptions().hashCode())
    assertFalse(NoOptions.INSTANCE.equals(auth.ScopeOptions()))
  }

  @Test
  fun observablePropertyVetoKeepsTheOldValue() {
    var after = 0
    val positive = object : ObservableProperty<Int>(1) {
      override fun beforeChange(property: KProperty<*>, oldValue: Int, newValue: Int) = newValue > 0
      override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        after++
      }
    }
    var value by positive
    // -5 fails beforeChange, so 1 stays and afterChange is skipped; 7 passes, and that is the one
    // change counted in after.
    value = -5
    assertEquals(1, value)
    value = 7
    assertEquals(7, value)
    assertEquals(1, after)
  }

  @Test
  fun bytesReadAsUnsigned() {
    val bytes = byteArrayOf(0x01, 0xFF.toByte(), 0x80.toByte(), 0x00)
    // Two bytes are read big-endian and unsigned from offset 1: FF 80 gives 0xFF80 = 65408,
    // positive even though both are negative as Kotlin Bytes.
    assertEquals(BigInteger.valueOf(0xFF80), ByteUtils.unsignedFromBytes(1, 2, bytes))
    assertEquals(BigInteger.valueOf(0x01FF8000), ByteUtils.unsignedFromBytes(0, 4, bytes))
  }

  @Test
  fun attachListenerObservesOnlyAWaitingTag() {
    val created = mutableListOf<String?>()
    val observer = LifecycleEventObserver { owner, event ->
      if (event == Lifecycle.Event.ON_CREATE) created.add((owner as Fragment).tag)
    }
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.supportFragmentManager.addFragmentOnAttachListener(FragmentDetachListener(FragmentTagHost(mutableSetOf("waiting"), observer)))
    // commitNow runs the transaction at once, so both fragments are created before the check; only
    // the one tagged waiting, the tag in the host's set, may be reported.
    activity.supportFragmentManager.beginTransaction().add(Fragment(), "waiting").add(Fragment(), "other").commitNow()
    assertEquals(listOf<String?>("waiting"), created)
  }

  @Test
  fun mainThreadHandlerRunsOnTheMainLooper() {
    val handler = MainThreadHandler.createHandler(Looper.getMainLooper())
    var ran = false
    handler.post { ran = true }
    // Robolectric keeps posted work queued on the main looper until it is idled; without this call
    // the runnable would not run, and ran would stay false.
    shadowOf(Looper.getMainLooper()).idle()
    assertSame(Looper.getMainLooper(), handler.looper)
    assertTrue(ran)
  }
}
