package app.recording

import android.content.SharedPreferences
import androidx.preference.Preference
import com.ee.fakeproof.SettingsFragment
import com.mapbox.common.location.LocationClientStartStopCallback
import com.mapbox.common.location.LocationError
import com.mapbox.common.location.compat.LocationEngineImpl

/**
 * Serves two unrelated callbacks. target and prefs are cast differently in each, so callers must
 * pass matching types.
 */
class ClearIdentityHandler(val target: Any, val prefs: Any): Preference.d_2, LocationClientStartStopCallback {
    override fun a(preference: Preference) {
        val fragment = (target as SettingsFragment)
        val prefs = (prefs as SharedPreferences)
        // Throws IllegalStateException when the fragment is detached, so no dialog can appear.
        return (fragment.activity?.let { activity ->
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
            // Clearing is wired only to the positive button.
            setPositiveButton("Clear", clearKeyStoreListener)
            val dialogClickListener =
                SettingsDialogClickListener()
            setNegativeButton("Cancel", dialogClickListener)
            create()
        } ?: throw IllegalStateException("Activity cannot be null")).show()
    }

    override fun run(error: LocationError?) {
        // In this callback prefs must be a Pair.
        LocationEngineImpl.c(target as LocationEngineImpl, prefs as Pair<*, *>, error)
    }

}
