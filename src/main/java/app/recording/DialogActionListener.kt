package app.recording

import android.content.DialogInterface
import com.ee.fakeproof.RecordFragment
import com.mapbox.maps.plugin.attribution.AttributionDialogManagerImpl

/**
 * Shared dialog click listener. kind selects the action, and target must have the type that kind
 * casts to, or a ClassCastException is thrown.
 */
class DialogActionListener(
    val kind: Int,
    val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            // Kinds 0 and 1 both do nothing when the fragment is already detached from its
            // activity.
            0 -> {
                (target as RecordFragment).activity?.finish()
            }
            1 -> {
                (target as RecordFragment).activity?.finish()
            }
            else -> {
                // Forwards the click to the attribution dialog manager
                AttributionDialogManagerImpl.a(
                    target as AttributionDialogManagerImpl,
                    di,
                    i
                )
            }
        }
    }
}
