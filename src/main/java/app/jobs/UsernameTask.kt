/*
 * Sends one username request to the server and posts the outcome back through the register
 * screen's views. Kind 3 does a GET and posts the raw reply, or an empty string on failure, to the
 * fragment as a BoundRunnable. Every other kind makes sure the user key exists, POSTs the username
 * with its public key and, on a reply starting with OK, saves the name and moves to the record
 * screen; otherwise it posts the reply for display. Network and key errors never leave run; they
 * become an empty reply.
 */
package app.jobs

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import app.recording.QueryStringBuilder
import app.recording.SignatureHelper
import app.recording.UiReplyRunnable
import com.ee.fakeproof.R
import com.ee.fakeproof.RegisterFragment
import tasks.BoundRunnable
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Talks to the server about a username on the network thread. Kind 3 asks whether the name
 * exists (extra is the view to post the reply through); kind 2 registers or logs in the name with
 * the user's public key (extra is the shared preferences to save it in).
 */
class UsernameTask(val username: String, val extra: Any, val fragment: RegisterFragment, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                // An empty reply stands for any failure, so the receiver cannot tell a failed
                // request from an empty answer.
                val reply = try {
                    val query = QueryStringBuilder.buildQueryString(mapOf("username" to username))
                    val connection = URL("https://api.service.example/check_username?$query")
                        .openConnection() as HttpsURLConnection
                    connection.inputStream.bufferedReader().readText()
                } catch (e: Throwable) {
                    Log.e(QueryStringBuilder.TAG, "checkUsername: exception ${e.message}")
                    ""
                }
                (extra as View).post(BoundRunnable(fragment, 2, reply))
            }
            else -> {
                val reply = try {
                    // Keys are loaded only if SetupTask has not done so in this process, since
                    // publicKey needs the user key's certificate.
                    if (!SignatureHelper.hasUserKey) SetupTask.loadKeys()
                    val connection = URL("https://api.service.example/post/register_username")
                        .openConnection() as HttpsURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    OutputStreamWriter(connection.outputStream).use {
                        it.write(QueryStringBuilder.buildQueryString(mapOf(
                            "username" to username,
                            "user_public_key" to SetupTask.publicKey(SetupTask.USER_KEY),
                        )))
                    }
                    connection.inputStream.bufferedReader().readText()
                } catch (e: Throwable) {
                    Log.e(QueryStringBuilder.TAG, "registerUsername: exception ${e.message}")
                    ""
                }
                // If the fragment's view is gone when the reply arrives, the outcome is dropped,
                // including saving the username.
                val view = fragment.view ?: return
                // Only an OK-prefixed reply counts as success; an empty reply from a failure goes
                // to UiReplyRunnable like any refusal.
                if (reply.startsWith("OK")) {
                    (extra as SharedPreferences).edit().putString("username", username).apply()
                    // Navigation is posted to the view so that it runs on the main thread.
                    view.post {
                        NavHostFragment.findNavController(fragment).navigate(R.id.action_register_fragment_to_record_fragment)
                    }
                } else {
                    view.post(UiReplyRunnable(fragment, reply, 1))
                }
            }
        }
    }
}
