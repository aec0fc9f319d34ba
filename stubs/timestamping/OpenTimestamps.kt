// Part of the OpenTimestamps client stand-in (its Java API is not served): upgrading pending
// attestations at their calendars, verifying chain attestations against block headers fetched
// over HTTPS (GET <blockHeaders>/<chain>/block/<height>, answered "<merkle root hex> <time>"),
// and a text view of a timestamp.
package timestamping

import attestations.BitcoinAttestation
import attestations.LitecoinAttestation
import attestations.TimeAttestation
import exceptions.TimestampException
import java.net.URL
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection

object OpenTimestamps {
    @JvmField
    val logger: Logger = Logger.getLogger("OpenTimestamps")

    const val blockHeaders = "https://block-headers.opentimestamps.org"

    /** The calendar's timestamp of msg, when it holds attestations that are not known yet. */
    fun fetchUpgrade(calendar: CalendarClient, msg: ByteArray, known: Set<TimeAttestation>): Timestamp {
        val upgraded = calendar.getTimestamp(msg)
        if (upgraded.allAttestations().values.all { it in known }) throw Exception("Pending confirmation in ${calendar.url}")
        return upgraded
    }

    fun verifyBitcoin(attestation: BitcoinAttestation, msg: ByteArray) = verify("bitcoin", attestation.height, msg)

    fun verifyLitecoin(attestation: LitecoinAttestation, msg: ByteArray) = verify("litecoin", attestation.height, msg)

    /** The block's time when its merkle root is msg. */
    private fun verify(chain: String, height: Long, msg: ByteArray): Long {
        val connection = URL("$blockHeaders/$chain/block/$height").openConnection() as HttpsURLConnection
        val (merkleRoot, time) = connection.inputStream.bufferedReader().readText().trim().split(" ")
        if (merkleRoot != msg.toHex()) throw TimestampException("$chain block $height does not attest ${msg.toHex()}")
        return time.toLong()
    }

    fun info(timestamp: Timestamp): String = StringBuilder().also { info(timestamp, 0, it) }.toString()

    private fun info(timestamp: Timestamp, depth: Int, out: StringBuilder) {
        val indent = " ".repeat(depth)
        if (depth == 0) out.append("msg: ${timestamp.msg.toHex()}\n")
        timestamp.attestations.forEach { out.append("${indent}verify $it\n") }
        for ((op, child) in timestamp.ops) {
            out.append("$indent-> $op\n")
            info(child, depth + 1, out)
        }
    }
}
