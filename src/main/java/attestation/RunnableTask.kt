/*
 * Runs one of three jobs chosen by kind, casting payload and extra to the types that kind expects.
 * Kind 1 posts a recording id and an attestation string over HTTPS and only logs the reply. Kind 2
 * puts a bitmap on a list row's thumbnail. Kind 3 asks each calendar named by a pending
 * attestation for an upgrade and merges it into the timestamp. It then verifies every Bitcoin and
 * Litecoin attestation, keeping the lowest height per chain, and reports through the
 * MediaVerifier, setting safetyNetStatus to 3 whether verification succeeds or a chain check
 * fails.
 */
package attestation

import android.graphics.Bitmap
import android.util.Log
import app.recording.MediaVerifier
import app.recording.QueryStringBuilder
import attestations.BitcoinAttestation
import attestations.EthereumAttestation
import attestations.LitecoinAttestation
import attestations.PendingAttestation
import com.ee.fakeproof.RecordingListAdapter
import exceptions.TimestampException
import timestamping.CalendarClient
import timestamping.OpenTimestamps
import timestamping.Timestamp
import timestamping.VerifyResult
import java.io.OutputStreamWriter
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * The casts run before any try, so a payload or extra of the wrong type throws ClassCastException
 * out of run, and a kind other than 1, 2 or 3 does nothing.
 */
class RunnableTask(val payload : Any?, val kind: Int, val extra : Any?) : Runnable {
    // 1 = add attestation     (payload = recording id, extra = attestation result)
    // 2 = bitmap loaded       (payload = view holder, extra = bitmap)
    // 3 = timestamp upgrade and verification (payload = timestamp, extra = verifier)

    override fun run() {
        when (kind) {
            1 -> {
                val requestUUID = payload as String
                val attestation = extra as String
                try {
                    // An empty id skips the request and only logs; nothing is retried.
                    if (requestUUID == "") {
                        Log.e(QueryStringBuilder.TAG, "addAttestation: recordingId is not set?")
                    } else {
                        val url = URL("https://server.example/post/add_attestation")
                        val connection = url.openConnection() as HttpsURLConnection
                        connection.requestMethod = "POST"
                        connection.doOutput = true

                        // Prepare POST data
                        val postParams = mapOf(
                                "recording_id" to requestUUID,
                                "safety_net_response" to attestation
                        )

                        val writer = OutputStreamWriter(connection.outputStream)
                        writer.write(QueryStringBuilder.buildQueryString(postParams))
                        // flush moves the buffered body into the connection's stream before
                        // inputStream is read, which sends the request and waits for the reply.
                        writer.flush()

                        // Get response
                        val response =
                                connection.inputStream.bufferedReader().readText()
                        Log.d(
                                QueryStringBuilder.TAG,
                                "addAttestation: read reply $response"
                        )

                        // The check is a substring match, and a reply without it is only logged,
                        // never reported to the caller.
                        if (!response.contains("OK")) {
                            Log.e(
                                    QueryStringBuilder.TAG,
                                    "addAttestation: didn't get OK from server! (got: $response)"
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Network errors and HTTP error statuses, which make inputStream throw, all
                    // end here, so run never propagates them.
                    Log.e(QueryStringBuilder.TAG, "addAttestation: exception ${e.message}")
                }
            }
            2 -> {
                val view = payload as RecordingListAdapter.RecordingViewHolder
                // A null bitmap clears the thumbnail; since views may only be touched on the main
                // thread, this kind has to run there.
                val bitmap = extra as Bitmap?
                view.thumbnail.setImageBitmap(bitmap)
            }
            3 -> {
                val timestamp = payload as Timestamp
                val verifier = extra as MediaVerifier

                // Upgrade pending attestations that have no Bitcoin attestation yet
                val knownAttestations = timestamp.knownAttestations()
                var changed = false
                for (subStamp in timestamp.attestedTimestamps()) {
                    for (subAttestation in subStamp.attestations) {
                        if (subAttestation is PendingAttestation) {
                            // Checked against the sub-timestamp's whole attestation tree: once any
                            // Bitcoin attestation exists under it, its pending entries are left
                            // alone.
                            val hasBitcoin = subStamp.allAttestations().entries.any { it.value is BitcoinAttestation }
                            if (!hasBitcoin) {
                                // The pending attestation stores the calendar address as UTF-8
                                // bytes.
                                val calendarUrl = String(subAttestation.uri, StandardCharsets.UTF_8)
                                val msg = subStamp.msg
                                try {
                                    val upgraded = OpenTimestamps.fetchUpgrade(CalendarClient(calendarUrl), msg, knownAttestations)
                                    try {
                                        subStamp.merge(upgraded)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // Set once a calendar answers, even if the merge above failed.
                                    changed = true
                                } catch (e: Exception) {
                                    // A calendar that fails is only logged, and the loop moves on
                                    // to the next pending attestation.
                                    OpenTimestamps.logger.info(e.message)
                                }
                            }
                        }
                    }
                }
                Log.d("y", "OpenTimestamp upgrade result $changed")

                // Keep the lowest block height verified per chain
                val verifyResult = HashMap<VerifyResult.Chain?, VerifyResult>()
                // Example: Bitcoin attestations at heights 500 and 480 leave one BITCOIN entry
                // with height 480, in either order; other attestation types give no result and are
                // skipped.
                for ((msg, stampAttestation) in timestamp.allAttestations()) {
                    var result: VerifyResult? = null
                    var chain: VerifyResult.Chain? = null
                    try {
                        if (stampAttestation is BitcoinAttestation) {
                            chain = VerifyResult.Chain.BITCOIN
                            val time = OpenTimestamps.verifyBitcoin(stampAttestation, msg)
                            result = VerifyResult(time, stampAttestation.height)
                        } else if (stampAttestation is LitecoinAttestation) {
                            chain = VerifyResult.Chain.LITECOIN
                            val time = OpenTimestamps.verifyLitecoin(stampAttestation, msg)
                            result = VerifyResult(time, stampAttestation.height)
                        }
                        if (result != null && verifyResult.containsKey(chain) && result.height < verifyResult[chain]!!.height) {
                            verifyResult[chain] = result
                        }
                        if (result != null && !verifyResult.containsKey(chain)) {
                            verifyResult[chain] = result
                        }
                    } catch (e: TimestampException) {
                        // Ends the whole verification without logging; the stage is marked done.
                        verifier.safetyNetStatus = 3
                        return
                    } catch (e: Exception) {
                        // The chain is only set once the attestation type matched, so an exception
                        // with no chain is rethrown out of run without setting the status.
                        val chainName = when (chain) {
                            VerifyResult.Chain.BITCOIN -> BitcoinAttestation.chain
                            VerifyResult.Chain.LITECOIN -> LitecoinAttestation.chain
                            VerifyResult.Chain.ETHEREUM -> EthereumAttestation.chain
                            else -> throw e
                        }
                        // Capitalises the chain name using the default locale, e.g. "litecoin" or
                        // "LITECOIN" becomes "Litecoin".
                        val message = chainName.substring(0, 1).uppercase(Locale.getDefault()) +
                                chainName.substring(1).lowercase(Locale.getDefault()) +
                                " verification failed: " + e.message
                        OpenTimestamps.logger.severe(message)
                        // Any verification failure ends run here, so verifier keeps its previous
                        // values, and the stage is marked done.
                        verifier.safetyNetStatus = 3
                        return
                    }
                }
                Log.d("y", "OpenTimestamp verify result $verifyResult")

                // Publish the verification result as the status text
                val statusText = if (verifyResult.isNotEmpty()) {
                    verifyResult.toString()
                } else {
                    "no attestation yet"
                }

                // userSignature is written before safetyNetStatus, so the text is already in place
                // when the status becomes 3 on this path.
                verifier.userSignature = statusText
                verifier.safetyNetStatus = 3
            }
        }
    }
}
