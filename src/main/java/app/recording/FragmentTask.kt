package app.recording

import android.annotation.SuppressLint

/**
 * Runnable that calls updateSummary when initialState is 0 and updateDetails for any other value.
 */
@SuppressLint("NewApi")
class FragmentTask(
        /**
         * Runnable.
         * @param initialState op mode. 0: update the summary, otherwise: update the details
         */

        val fragment: VerificationFragment, val initialState: Int): Runnable
{
    override fun run() {
        when (initialState) {
            0 -> {
                fragment.updateSummary()
            }
            else -> {
                fragment.updateDetails()
            }
        }
    }
}
