/*
 * Resets the user's identity by blanking the stored username and deleting the UserKey entry from
 * the Android key store. It then clears SignatureHelper.hasUserKey and closes the task.
 */
package app.recording

import android.content.DialogInterface
import android.content.SharedPreferences
import com.ee.fakeproof.SettingsFragment
import java.security.KeyStore

class ClearKeyStoreListener(val prefs: SharedPreferences, val fragment: SettingsFragment): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        prefs.edit().putString("username", "").apply()
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android key store must be loaded, with null parameters, before it is queried.
        keyStore.load(null)
        if (keyStore.containsAlias("UserKey")) {
            keyStore.deleteEntry("UserKey")
        }
        SignatureHelper.hasUserKey = false
        fragment.activity?.finishAndRemoveTask()
    }
}
