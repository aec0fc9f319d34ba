/*
 * Keeps three SHA512withRSA signers, debug flags and a session token, and packs a prefix, two
 * longs and a suffix into one buffer.
 */
package app.recording

import java.nio.ByteBuffer
import java.security.Signature

object SignatureHelper {

    val TAG = SignatureHelper::class.java.simpleName
    var loggingEnabled = false
    var verboseEnabled = false
    var traceEnabled = false
    var hasUserKey = false

    val signerPrimary: Signature = Signature.getInstance("SHA512withRSA")
    val signerBackup: Signature = Signature.getInstance("SHA512withRSA")
    val signerSpare: Signature = Signature.getInstance("SHA512withRSA")

    var sessionToken = ""

    fun buildSignedData(
        prefix: String,
        firstValue: Long,
        secondValue: Long,
        suffix: String
    ): ByteBuffer {
        val byteBuffer = ByteBuffer.allocate(
            8 + 8 + prefix.length + suffix.length
        )
        byteBuffer.put(prefix.toByteArray(Charsets.UTF_8))
        // Each long takes eight bytes, big-endian by default.
        byteBuffer.putLong(firstValue)
        byteBuffer.putLong(secondValue)
        byteBuffer.put(suffix.toByteArray(Charsets.UTF_8))
        // Flipping sets the limit to the bytes written and rewinds to zero, so readers start at
        // the prefix.
        byteBuffer.flip()
        return byteBuffer
    }
}
