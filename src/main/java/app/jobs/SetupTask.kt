/*
 * Runs one of two jobs chosen by kind, using its target and extra as that kind needs them. Kind 1
 * makes sure the two RSA signing keys exist in the Android key store, binds SignatureHelper's two
 * signers to them, switches on its three logging flags and posts a follow-up runnable to the
 * fragment through the given view. Every other kind POSTs the current recording's id, username,
 * start time and app public key to the server, then has SafetyNet attest a nonce built from the
 * same values and hands the result to SafetyNetResponseHandler. publicKey reads the certificate
 * that key generation in loadKeys leaves under an alias.
 */
package app.jobs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.View
import app.recording.QueryStringBuilder
import app.recording.SafetyNetResponseHandler
import app.recording.SignatureHelper
import app.recording.SuccessCallbackAdapter
import com.ee.fakeproof.InitializeCryptoFragment
import com.ee.fakeproof.RecordFragment
import com.google.android.gms.safetynet.SafetyNet
import tasks.DispatchRunnable
import java.io.OutputStreamWriter
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/**
 * Kind 1 loads or creates the keys and moves on to registration; kind 2 tells the server that a
 * recording started and asks for a device attestation of it.
 */
class SetupTask(val target: Any, val kind: Int, val extra: Any) : Runnable {

    /**
     * Key store aliases of the two key pairs; the user key is bound to signerBackup and the app
     * key to signerPrimary.
     */
    companion object {
        const val USER_KEY = "UserKey"
        const val APP_KEY = "AppKey"

        /** Creates the keys that are missing and readies both signers. */
        fun loadKeys(): KeyStore {
            // Loading with null opens the Android key store itself, which takes no stream or
            // password.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            for (alias in arrayOf(USER_KEY, APP_KEY)) {
                // Only missing aliases are generated, so a second call keeps the existing keys;
                // generateKeyPair stores the pair under the alias, which is why its result is not
                // kept.
                if (!keyStore.containsAlias(alias)) {
                    Log.d(SignatureHelper.TAG, "Creating key $alias")
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
                        // The spec limits each key to signing and verifying with SHA-512 and
                        // PKCS#1 padding, so a signer bound to it has to use that digest and
                        // padding.
                        initialize(
                            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                                .setDigests(KeyProperties.DIGEST_SHA512)
                                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                                .setKeySize(2048)
                                .build()
                        )
                    }.generateKeyPair()
                }
            }
            // getKey returns the key store's handle to the private key; the null is the password,
            // which this store does not use.
            SignatureHelper.signerBackup.initSign(keyStore.getKey(USER_KEY, null) as PrivateKey)
            SignatureHelper.signerPrimary.initSign(keyStore.getKey(APP_KEY, null) as PrivateKey)
            // UsernameTask reads this flag to skip loading the keys again.
            SignatureHelper.hasUserKey = true
            return keyStore
        }

        /** The base64 X.509 encoding of the key's public half. */
        fun publicKey(alias: String): String {
            // Opens its own key store instance, so it does not depend on the one loadKeys
            // returned.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            return Base64.getEncoder().encodeToString(keyStore.getCertificate(alias).publicKey.encoded)
        }
    }

    override fun run() {
        when (kind) {
            1 -> {
                val fragment = target as InitializeCryptoFragment
                // Keys come first, so the follow-up posted below finds both signers bound.
                loadKeys()
                SignatureHelper.loggingEnabled = true
                SignatureHelper.verboseEnabled = true
                SignatureHelper.traceEnabled = true
                (extra as View).post(DispatchRunnable(3, fragment))
            }
            else -> {
                // Any kind other than 1 lands here, so the target has to be a RecordFragment and
                // extra the username.
                val fragment = target as RecordFragment
                val username = extra as String
                // Setting lastFileName also set lastTimestamp, so the id and start time sent below
                // belong to the same recording.
                val recordingId = fragment.lastFileName
                try {
                    val connection = URL("https://api.service.example/post/start_recording")
                        .openConnection() as HttpsURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    // use closes the writer, which flushes the form body before the reply is read.
                    OutputStreamWriter(connection.outputStream).use {
                        it.write(QueryStringBuilder.buildQueryString(mapOf(
                            "recording_id" to recordingId,
                            "username" to username,
                            "start_timestamp" to fragment.lastTimestamp.toString(),
                            "app_public_key" to publicKey(APP_KEY),
                        )))
                    }
                    // Reading the input stream sends the request and waits for the reply; an HTTP
                    // error status throws here and ends up in the catch.
                    val reply = connection.inputStream.bufferedReader().readText()
                    Log.d(QueryStringBuilder.TAG, "startRecording: read reply $reply")
                } catch (e: Throwable) {
                    // Any failure here is only logged, and the attestation below runs anyway.
                    Log.e(QueryStringBuilder.TAG, "startRecording: exception ${e.message}")
                }
                // The nonce ends with the file name, which SafetyNetResponseHandler checks.
                val nonce = "$username:${fragment.lastTimestamp}:$recordingId"
                // The attestation covers the nonce's UTF-8 bytes, and the handler gets the same
                // string to compare against; for username ann, lastTimestamp 1000 and file name
                // rec, the nonce is ann:1000:rec.
                SafetyNet.getClient(fragment.requireContext())
                    .attest(nonce.toByteArray(Charsets.UTF_8), "")
                    .addOnSuccessListener(SuccessCallbackAdapter(SafetyNetResponseHandler(fragment, nonce)))
            }
        }
    }
}
