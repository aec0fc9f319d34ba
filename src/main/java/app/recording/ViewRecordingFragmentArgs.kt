/*
 * Holds a single full path string as immutable, value-compared data.
 */
package app.recording

data class ViewRecordingFragmentArgs(
    val fullPath: String
)
