/*
 * Applies a reply to RegisterFragment: kind 0 sets it as the username error, and other kinds pass
 * it to handleCheckResult.
 */
package app.recording

import com.ee.fakeproof.RegisterFragment

class UiReplyRunnable(
    val fragment: RegisterFragment,
    val reply: String,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> fragment.binding!!.username.error = reply
            else -> fragment.handleCheckResult(reply)
        }
    }
}
