// Stand-in for Google's SafetyNet attestation service (a device check that cannot be had here):
// it answers with a JWS whose payload carries the nonce and the package name, and it never
// vouches for the device (basicIntegrity and ctsProfileMatch are false).
package com.google.android.gms.safetynet

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

object SafetyNet {
    @JvmStatic
    fun getClient(context: Context) = SafetyNetClient(context.packageName)
}

class SafetyNetClient(private val packageName: String) {
    fun attest(nonce: ByteArray, apiKey: String): Task<SafetyNetApi.AttestationResponse> {
        // A compact JWS: each part is base64url without padding; the nonce inside is plain Base64.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none"}""".toByteArray())
        val payload = JSONObject()
            .put("timestampMs", System.currentTimeMillis())
            .put("nonce", Base64.getEncoder().encodeToString(nonce))
            .put("apkPackageName", packageName)
            .put("basicIntegrity", false)
            .put("ctsProfileMatch", false)
            .toString()
        val body = header + "." + encoder.encodeToString(payload.toByteArray())
        val signature = encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.toByteArray()))
        return Tasks.forResult(SafetyNetApi.AttestationResponse("$body.$signature"))
    }
}

interface SafetyNetApi {
    class AttestationResponse(val jwsResult: String)
}
