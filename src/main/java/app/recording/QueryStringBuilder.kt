/*
 * Encodes a map of strings as a URL query string, UTF-8 encoding each key and value and joining
 * the pairs with ampersands.
 */
package app.recording

import java.net.URLEncoder
import java.util.StringJoiner

object QueryStringBuilder {

    val TAG = QueryStringBuilder::class.java.simpleName

    fun buildQueryString(data: Map<*, *>): String {
        val queryString = StringJoiner("&")

        for (entry in data.entries) {
            // Non-String keys or values fail the cast.
            with(entry) { queryString.add(
                URLEncoder.encode(key as String, "UTF-8") + "="
                        + URLEncoder.encode(value as String, "UTF-8")
            ) }
        }

        return queryString.toString()
    }
}
