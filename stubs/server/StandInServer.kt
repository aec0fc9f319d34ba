// Stand-in for the app's servers, the three OpenTimestamps calendars and the block headers: one
// HTTPS server on 127.0.0.1:443 answering every host the app names (the host run maps them to this
// machine through -Djdk.net.hosts.file and trusts the certificate through
// -Djavax.net.ssl.trustStore). It keeps users and their public keys and recordings, checks the
// signatures and the attestation nonce, answers the verdict tokens, and runs a calendar whose
// commitments are confirmed in a small chain of block headers when they are first asked for.
package server

import android.util.Log
import app.recording.SignatureHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import timestamping.OpSHA256
import timestamping.OpAppend
import timestamping.StreamSerializationContext
import timestamping.Timestamp
import timestamping.toHex
import attestations.BitcoinAttestation
import attestations.PendingAttestation
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs

object StandInServer {
    const val PACKAGE = "com.ee.fakeproof"

    class Recording(val id: String, val username: String, val start: Long, val appKey: String, val received: Long) {
        var stop = 0L
        var hash = ""
        var userSignatureOk = false
        var appSignatureOk = false
        var stopReceived = 0L
        var attestation: JSONObject? = null
    }

    val users = ConcurrentHashMap<String, String>()
    val recordings = ConcurrentHashMap<String, Recording>()
    /** Calendar commitments, by hex, and the chain: merkle root hex and time per height. */
    private val commitments = ConcurrentHashMap<String, ByteArray>()
    val blocks = mutableListOf<Pair<String, Long>>()
    private var server: HttpsServer? = null

    /** Starts the server once, with the key and certificate of the PKCS12 file. */
    @Synchronized
    fun start(keyStorePath: String, password: String = "changeit") {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(FileInputStream(keyStorePath), password.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val reply = try {
                    handle(exchange)
                } catch (e: Exception) {
                    Log.e("StandInServer", "Request failed", e)
                    "FAIL_SERVER ${e.message}".toByteArray()
                }
                exchange.sendResponseHeaders(if (reply.isEmpty()) 404 else 200, if (reply.isEmpty()) -1 else reply.size.toLong())
                exchange.responseBody.use { it.write(reply) }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun params(text: String?): Map<String, String> = (text ?: "").split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun verify(publicKey: String?, signature: String, data: java.nio.ByteBuffer) = try {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("SHA512withRSA").run {
            initVerify(key)
            update(data)
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: Exception) {
        false
    }

    private fun handle(exchange: HttpExchange): ByteArray {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(":") ?: ""
        val now = System.currentTimeMillis() / 1000
        if (path == "/digest") return calendarSubmit(body, "https://$host")
        if (path.startsWith("/timestamp/")) return calendarUpgrade(path.substringAfterLast("/"))
        if (path.contains("/block/")) {
            val block = blocks.getOrNull(path.substringAfterLast("/").toInt()) ?: return ByteArray(0)
            return "${block.first} ${block.second}".toByteArray()
        }
        val p = params(if (exchange.requestMethod == "POST") String(body) else exchange.requestURI.rawQuery)
        val text = when (path) {
            "/check_username" -> when {
                (p["username"] ?: "").length > 20 -> "FAIL_USERNAME_TOO_LONG"
                users.containsKey(p["username"]) -> "OK"
                else -> "UNKNOWN"
            }
            "/post/register_username" -> {
                val name = p["username"] ?: ""
                val key = p["user_public_key"] ?: ""
                when {
                    name.length !in 6..20 || key == "" -> "FAIL_BAD_REQUEST"
                    users.putIfAbsent(name, key) == null -> "OK registered"
                    users[name] == key -> "OK logged in"
                    else -> "FAIL_USERNAME_TAKEN"
                }
            }
            "/post/start_recording" -> {
                val id = p["recording_id"] ?: ""
                if (id == "" || !users.containsKey(p["username"])) "FAIL_UNKNOWN_USER"
                else {
                    recordings[id] = Recording(id, p["username"]!!, p["start_timestamp"]!!.toLong(), p["app_public_key"]!!, now)
                    "OK"
                }
            }
            "/post/stop_recording" -> {
                val recording = recordings[p["recording_id"]] ?: return "FAIL_UNKNOWN_RECORDING".toByteArray()
                recording.stop = p["stop_timestamp"]!!.toLong()
                recording.hash = p["recording_hash"]!!
                recording.stopReceived = now
                val data = { SignatureHelper.buildSignedData(recording.id, recording.start, recording.stop, recording.hash) }
                recording.userSignatureOk = verify(users[recording.username], p["user_signature"]!!, data())
                recording.appSignatureOk = verify(recording.appKey, p["app_signature"]!!, data())
                if (recording.userSignatureOk && recording.appSignatureOk) "OK" else "FAIL_SIGNATURE"
            }
            "/post/add_attestation" -> {
                val recording = recordings[p["recording_id"]] ?: return "FAIL_UNKNOWN_RECORDING".toByteArray()
                val parts = (p["safety_net_response"] ?: "").split(".")
                recording.attestation = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
                "OK"
            }
            "/get_recording_info" -> recordingInfo(p)
            else -> return ByteArray(0)
        }
        return text.toByteArray()
    }

    /** The verdict tokens that hold for the recording as the caller describes it. */
    private fun recordingInfo(p: Map<String, String>): String {
        val recording = recordings[p["recording_id"]] ?: return "FAIL_UNKNOWN_RECORDING"
        val verdicts = mutableListOf("OK_RECORDING")
        if (p["username"] == recording.username) verdicts.add("OK_USERNAME")
        if (p["recording_hash"] == recording.hash) verdicts.add("OK_HASH_MATCH")
        if (recording.userSignatureOk) verdicts.add("OK_USER_SIGNATURE")
        if (recording.appSignatureOk) verdicts.add("OK_APP_SIGNATURE")
        if (p["start_timestamp"] == recording.start.toString() && p["stop_timestamp"] == recording.stop.toString()) verdicts.add("OK_TIMESTAMP_MATCH")
        if (abs(recording.received - recording.start) <= 10 && abs(recording.stopReceived - recording.stop) <= 10) verdicts.add("OK_SERVER_TIMESTAMP_DELTA")
        val attestation = recording.attestation
        if (attestation == null) {
            verdicts.add("FAIL_SAFETY_NET")
        } else {
            if (attestation.optString("apkPackageName") == PACKAGE) verdicts.add("OK_SAFETY_NET_APKPACKAGENAME")
            val nonce = String(Base64.getDecoder().decode(attestation.optString("nonce")))
            if (nonce.endsWith(recording.id) && nonce.startsWith(recording.username + ":")) verdicts.add("OK_SAFETY_NET_NONCE")
            verdicts.add(if (attestation.optBoolean("basicIntegrity")) "OK_SAFETY_NET_BASICINTEGRITY" else "FAIL_SAFETY_NET_BASICINTEGRITY")
            if (attestation.optBoolean("ctsProfileMatch")) verdicts.add("OK_SAFETY_NET_CTSPROFILEMATCH")
        }
        return verdicts.joinToString(" ")
    }

    /** Commits to the digest with a fresh nonce and answers the pending timestamp. */
    private fun calendarSubmit(digest: ByteArray, calendarUrl: String): ByteArray {
        val timestamp = Timestamp(digest)
        val commitment = timestamp.add(OpAppend(ByteArray(16).also { SecureRandom().nextBytes(it) })).add(OpSHA256())
        commitment.attestations.add(PendingAttestation(calendarUrl.toByteArray()))
        commitments[commitment.msg.toHex()] = commitment.msg
        return StreamSerializationContext().also { timestamp.serialize(it) }.getOutput()
    }

    /** Confirms the commitment in a new block on its first request; 404 for unknown ones. */
    @Synchronized
    private fun calendarUpgrade(hex: String): ByteArray {
        // Answers at once with a Bitcoin attestation, where an OpenTimestamps calendar keeps
        // reporting a fresh commitment as pending until it is confirmed in a Bitcoin block, which
        // usually takes hours.
        val msg = commitments[hex] ?: return ByteArray(0)
        val timestamp = Timestamp(msg)
        val root = timestamp.add(OpSHA256())
        var height = blocks.indexOfFirst { it.first == root.msg.toHex() }
        if (height < 0) {
            blocks.add(root.msg.toHex() to System.currentTimeMillis() / 1000)
            height = blocks.size - 1
        }
        root.attestations.add(BitcoinAttestation(height.toLong()))
        return StreamSerializationContext().also { timestamp.serialize(it) }.getOutput()
    }
}
