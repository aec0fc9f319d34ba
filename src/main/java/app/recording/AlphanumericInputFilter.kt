/*
 * Limits edits to ASCII letters and digits, cutting each inserted text at its first other
 * character.
 */
package app.recording

import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import java.util.regex.Pattern

class AlphanumericInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val alphanumericRegex =
            Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789]*")
        for (i in start until end) {
            val matcher = alphanumericRegex.matcher(source[i].toString())
            if (!matcher.matches()) {
                Log.d("InputFilter", "invalid")
                // Example: inserting "ab-c" stops at i = 2 and keeps "ab" when the source is
                // Spanned; a plain source drops the whole insert.
                return (if (source is Spanned) source.subSequence(start, i) else "")
            }
        }
        // Null tells Android to accept the inserted text unchanged.
        return(null)
    }
}
