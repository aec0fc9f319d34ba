package tasks

import android.util.Log

import com.ee.fakeproof.RegisterFragment
import com.mapbox.common.LifecycleMonitorAndroid
import com.mapbox.common.LifecycleState
import com.mapbox.common.location.BaseLiveTrackingClient
import com.mapbox.common.location.LiveTrackingState
import com.mapbox.maps.renderer.RendererError
import com.mapbox.maps.renderer.egl.EGLCore

import java.util.HashSet

/**
 * Runnable that performs one of several posted tasks, chosen by [kind], on two values.
 *
 * @property kind selects the task
 * @property u first value
 * @property v second value
 */
class BoundRunnable(val u: Any?, val kind: Int, val v: Any?) : Runnable {
	/**
	 * u and v are cast per kind. A mismatch throws ClassCastException.
	 */
	override fun run() {
		when (this.kind) {
			0 -> {
				// The finally block calls a() even when v throws.
				val executor = u as d.r_2.a_2
				try {
					(v as Runnable).run()
				} finally {
					executor.a()
				}
			}
			1 -> {
				val violation = v as t0.g_2
				Log.e(
					"FragmentStrictMode",
					"Policy violation with PENALTY_DEATH in " + u as String,
					violation
				)
				// Logged, then rethrown so the violation propagates out of run().
				throw violation
			}
			2 -> (this.u as RegisterFragment).handleCheckResult(v as String)
			3 -> LifecycleMonitorAndroid.d(u as Map.Entry<*, *>, v as LifecycleState)
			4 -> BaseLiveTrackingClient.a(u as Map.Entry<*, *>, v as LiveTrackingState)
			else -> EGLCore.b(u as HashSet<*>, v as RendererError?)
		}
	}
}
