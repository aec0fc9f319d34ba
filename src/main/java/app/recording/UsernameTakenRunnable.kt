package app.recording

import com.ee.fakeproof.RegisterFragment

/**
 * Kind 2 tells the user on the username field that the name is taken.
 */
class UsernameTakenRunnable(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            2 -> (target as RegisterFragment).binding!!.username.error = "Username already exists!"
        }
    }
}
