/*
 * Shows the settings screen from the preferences XML and hands clicks on the clear_identity entry
 * to ClearIdentityHandler, together with the default shared preferences that RecordFragment also
 * reads.
 */
package com.ee.fakeproof

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.recording.ClearIdentityHandler

class SettingsFragment : PreferenceFragmentCompat() {

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    setPreferencesFromResource(R.xml.preferences, rootKey)
    val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    // A layout without a clear_identity entry simply gets no listener.
    findPreference<Preference>("clear_identity")?.onPreferenceClickListener =
        ClearIdentityHandler(this, preferences)
  }
}
