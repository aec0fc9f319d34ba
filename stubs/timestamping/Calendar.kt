// Part of the OpenTimestamps client stand-in (its Java API is not served): a calendar server is
// asked over HTTPS to timestamp a digest (POST /digest) and later for the upgraded timestamp of a
// commitment (GET /timestamp/<hex>).
package timestamping

import org.bitcoinj.core.ECKey
import java.net.URL
import java.util.concurrent.BlockingQueue
import javax.net.ssl.HttpsURLConnection

class CalendarClient(val url: String) {
    var privateKey: ECKey? = null

    fun submit(digest: ByteArray): Timestamp {
        val connection = URL("$url/digest").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Accept", "application/vnd.opentimestamps.v1")
        privateKey?.let { connection.setRequestProperty("x-signature", it.signMessage(digest.toHex())) }
        connection.outputStream.use { it.write(digest) }
        return Timestamp.deserialize(StreamDeserializationContext(connection.inputStream.readBytes()), digest)
    }

    fun getTimestamp(commitment: ByteArray): Timestamp {
        val connection = URL("$url/timestamp/${commitment.toHex()}").openConnection() as HttpsURLConnection
        connection.setRequestProperty("Accept", "application/vnd.opentimestamps.v1")
        if (connection.responseCode != 200) throw Exception("Calendar $url: ${connection.responseCode} for ${commitment.toHex()}")
        return Timestamp.deserialize(StreamDeserializationContext(connection.inputStream.readBytes()), commitment)
    }
}

/** Submits a digest to one calendar and puts the answer, or an empty result, on the queue. */
class CalendarAsyncSubmit(val url: String, val digest: ByteArray) : Runnable {
    var queue: BlockingQueue<Optional<Timestamp>>? = null
    var privateKey: ECKey? = null

    override fun run() {
        val result = try {
            CalendarClient(url).also { it.privateKey = privateKey }.submit(digest)
        } catch (e: Exception) {
            OpenTimestamps.logger.warning("Calendar $url: ${e.message}")
            null
        }
        queue?.add(Optional(result))
    }
}
