/*
 * Shows a confirmation dialog when the clear-identity preference is clicked. Clear hands off to
 * ClearKeyStoreListener and Cancel to SettingsDialogClickListener.
 */
package app.recording

import android.content.SharedPreferences
import androidx.preference.Preference
import com.ee.fakeproof.SettingsFragment

/**
 * Asks before clearing the identity. target must be a SettingsFragment and prefs its
 * SharedPreferences.
 */
class ClearIdentityHandler(val target: Any, val prefs: Any): Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val fragment = (target as SettingsFragment)
        val prefs = (prefs as SharedPreferences)
        (fragment.activity?.let { activity ->
            androidx.appcompat.app.AlertDialog.Builder(
                activity
            )
        }?.run {
            setMessage("Are you REALLY sure you want to clear your username and keys? This will completely and PERMANENTLY reset your F/P identity")
            val clearKeyStoreListener =
                ClearKeyStoreListener(
                    prefs,
                    fragment
                )
            setPositiveButton("Clear", clearKeyStoreListener)
            val dialogClickListener =
                SettingsDialogClickListener()
            setNegativeButton("Cancel", dialogClickListener)
            // create() is the last expression of run, so the built dialog is what show() is called
            // on.
            create()
        } ?: throw IllegalStateException("Activity cannot be null")).show()
        // Returning true tells the preference framework that the click is handled.
        return true
    }

}
