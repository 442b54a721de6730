package app.media

import android.content.Context
import android.content.Intent
import android.util.Base64
import app.camera.SwitchFunction1
import com.cysara.changliao.ImagePreviewActivity
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * App-wide media and call state: whether any activity is started, which chat room is open, the
 * image-preview intent, and the call key exchange.
 *
 * The key exchange: each side sends its public key (X.509, Base64 without line breaks) with its
 * SDP. Both sides agree on a secret from their own private key and the peer's public key, and
 * bind it to the call id and to the DTLS fingerprints of the offer and the answer, so a
 * connection made with other certificates than the ones exchanged here is not the one keyed.
 * An SDP without a fingerprint, a malformed key or a key of another algorithm throws.
 */
object AppState {
    /** True while at least one activity of the app is started. */
    @Volatile
    @JvmStatic
    var isForeground: Boolean = false

    /** The room whose chat screen is open, or null; its messages do not count as unread. */
    @Volatile
    @JvmStatic
    var activeRoomId: String? = null

    /** Call id → key shared with the peer, once the exchange has completed on this side. */
    private val sessionKeys = ConcurrentHashMap<String, ByteArray>()

    /** Opens the image preview on [urls], at [index] (clamped by the preview). */
    @JvmStatic
    fun createIntent(context: Context, urls: List<String>, index: Int = 0): Intent =
        Intent(context, ImagePreviewActivity::class.java)
            .putStringArrayListExtra("image_urls", ArrayList(urls))
            .putExtra("image_index", index)

    /**
     * Callee side, before the answer is sent: [offer] is the caller's SDP, [answer] ours.
     */
    @JvmStatic
    fun answerKeyExchange(keyPair: KeyPair, callerKey: String, callId: String, offer: String, answer: String): ByteArray =
        deriveSessionKey(keyPair, callerKey, callId, offer, answer)

    /**
     * Caller side, when the answer arrives: [offer] is our SDP, [answer] the callee's.
     */
    @JvmStatic
    fun completeKeyExchange(keyPair: KeyPair, calleeKey: String, callId: String, offer: String, answer: String): ByteArray =
        deriveSessionKey(keyPair, calleeKey, callId, offer, answer)

    @JvmStatic
    fun sessionKey(callId: String): ByteArray? = sessionKeys[callId]

    @JvmStatic
    fun clearSession(callId: String) {
        sessionKeys.remove(callId)
    }

    private fun deriveSessionKey(keyPair: KeyPair, peerKey: String, callId: String, offer: String, answer: String): ByteArray {
        require(callId.isNotBlank()) { "call id missing" }
        val offerPrints = fingerprints(offer)
        val answerPrints = fingerprints(answer)
        require(offerPrints.isNotEmpty() && answerPrints.isNotEmpty()) { "SDP without DTLS fingerprint" }
        val secret = agree(keyPair, peerKey)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        val bound = "changliao-call\n" + callId + "\n" + offerPrints.joinToString("\n") + "\n" + answerPrints.joinToString("\n")
        val key = mac.doFinal(bound.toByteArray(Charsets.UTF_8))
        sessionKeys[callId] = key
        return key
    }

    private fun agree(keyPair: KeyPair, peerKey: String): ByteArray {
        require(peerKey.isNotBlank()) { "peer key missing" }
        val algorithm = keyPair.public.algorithm
        val agreement = KeyAgreement.getInstance(if (algorithm == "EC") "ECDH" else algorithm)
        agreement.init(keyPair.private)
        // The peer key is read by the provider that took our key, so both keys are of its types.
        val factory = runCatching { KeyFactory.getInstance(algorithm, agreement.provider) }
            .getOrElse { KeyFactory.getInstance(algorithm) }
        val peer = factory.generatePublic(X509EncodedKeySpec(Base64.decode(peerKey, Base64.NO_WRAP)))
        agreement.doPhase(peer, true)
        return agreement.generateSecret()
    }

    /** The "a=fingerprint:" lines of an SDP, in order. */
    private fun fingerprints(sdp: String): List<String> =
        sdp.lineSequence().map { it.trim() }.filter { fingerprintLine.invoke(it) == true }.toList()

    private val fingerprintLine = SwitchFunction1(7)
}
