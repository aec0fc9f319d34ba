package tasks

import com.ee.fakeproof.RegisterFragment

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
			2 -> (this.u as RegisterFragment).handleCheckResult(v as String)
		}
	}
}
