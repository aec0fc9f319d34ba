/*
 * Handles a click by navigating from the RecordFragment owner to the settings destination; only
 * kind 0 does anything, and any other kind ignores the click.
 */
package app.recording

import android.view.View
import com.ee.fakeproof.R
import com.ee.fakeproof.RecordFragment
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.NavHostFragment

class ActionClickListener(val kind: Int, val owner: Any): View.OnClickListener {

    override fun onClick(view: View?) {
        val owner = this.owner

        when (this.kind) {
            0 -> {
                // The owner must be a RecordFragment, or this cast throws ClassCastException.
                val fragment = owner as RecordFragment
                val navController = NavHostFragment.findNavController(fragment)
                val action = ActionOnlyNavDirections(R.id.action_record_fragment_to_settings_fragment)

                navController.navigate(action)
            }
        }
    }
}
