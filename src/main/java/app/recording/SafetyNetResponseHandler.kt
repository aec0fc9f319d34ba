/*
 * Checks a SafetyNet attestation reply by pulling the nonce out of the JWS payload. It posts the
 * file name found there, with the raw JWS, to the fragment's network handler. The JWS is stored as
 * metadata only when that name is the last recording's and the nonce equals the one sent.
 */
package app.recording

import com.ee.fakeproof.RecordFragment
import com.google.android.gms.safetynet.SafetyNetApi
import org.json.JSONObject
import java.util.Base64
import attestation.RunnableTask

class SafetyNetResponseHandler(val fragment: RecordFragment, val nonce: String) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val response =
            (result as SafetyNetApi.AttestationResponse).jwsResult
        val jwsString = response ?: ""
        // Trailing empty parts are dropped, so a null result or "a.b." fails the three-part check.
        val jwsSplit = jwsString.split(".").dropLastWhile( {it.isEmpty()}).toTypedArray()
        val decodedPayload: ByteArray? = if (jwsSplit.size != 3) {
            System.err.println(
                "Failure: Illegal JWS signature format. The JWS consists of " +
                        jwsSplit.size + " parts instead of 3."
            )
            null
        } else {
            Base64.getUrlDecoder().decode(jwsSplit[1])
        }

        if (decodedPayload == null) return
        val jsonBody = String(decodedPayload, Charsets.UTF_8)
        val nonceValue = JSONObject(jsonBody).opt("nonce")
        val decodedNonce = nonceValue?.toString()
        if (decodedNonce == null || decodedNonce.isBlank()) return

        // Malformed Base64 here, or a payload above that is not JSON, throws out of invoke.
        val requestDetailsBytes = Base64.getDecoder().decode(decodedNonce)
        val requestDetailsString = String(requestDetailsBytes, Charsets.UTF_8)

        // The decoded nonce ends with the recording's file name
        val jwsParsedFileName = requestDetailsString.takeLast(fragment.createFileName().length)
        fragment.networkHandler.post(RunnableTask(jwsParsedFileName, 1, jwsString))

        if (jwsParsedFileName == fragment.lastFileName && requestDetailsString == nonce) {
            fragment.writeMetadata("safety_net_response:$jwsString".toByteArray())
        }
    }
}
