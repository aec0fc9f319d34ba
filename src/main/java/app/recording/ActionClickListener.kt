package app.recording

import android.view.View
import com.ee.fakeproof.R
import com.ee.fakeproof.RecordFragment
import com.mapbox.maps.plugin.compass.CompassViewImpl
import navigation.NavAction
import textinput.ClearTextHandler
import util.ViewUtils

/**
 * kind picks the action, and owner must be the type that action casts to, or onClick throws
 * ClassCastException.
 */
class ActionClickListener(val kind: Int, val owner: Any): View.OnClickListener {

    override fun onClick(view: View?) {
        val owner = this.owner

        when (this.kind) {
            0 -> {
                val fragment = owner as RecordFragment
                val navController = ViewUtils.findNavController(fragment)
                val action = NavAction(R.id.action_record_fragment_to_settings_fragment)

                navController.navigate(action)
            }
            1 -> {
                val fileListFragment = owner as ClearTextHandler
                val editText = fileListFragment.editText

                // With no edit text, kind 1 does nothing.
                if (editText != null) {
                    val editableText = editText.getText()

                    editableText?.clear()
                    fileListFragment.refreshState()
                    return
                }
            }
            else -> CompassViewImpl.c(owner as CompassViewImpl, view)
        }
    }
}
