/*
 * The Rig Pair encryption: a pairing code such as KOALA-7429-GUM-8316 is stretched with PBKDF2 into
 * an AES-256 key and a separate server record id, so both phones find the same record and the
 * server only ever holds AES-GCM ciphertext. IV and ciphertext travel in Base64.
 */
package studio.calvaro.hitchnav.core.sync

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object RigPairCrypto {
    class RigPairKeys(val pairId: String, internal val aesKey: SecretKeySpec)

    class EncryptedBlob(val ivBase64: String, val ciphertextBase64: String)

    private val WORDS = listOf("KOALA", "GUM", "EMU", "WOMBAT", "DINGO", "GALAH", "BILBY", "QUOKKA", "WATTLE", "BRUMBY", "MALLEE", "BOAB")
    private val SALT = "hitchnav-rig-pair-v1".toByteArray()
    private const val ITERATIONS = 120_000
    private val random = SecureRandom()

    /** Word, four digits, word, four digits: easy to read out over the UHF or the phone. */
    fun generatePairingCode(): String =
        (0 until 2).joinToString("-") { "${WORDS[random.nextInt(WORDS.size)]}-${"%04d".format(random.nextInt(10_000))}" }

    /** Upper case letters and digits only, so "koala 7429 gum-8316" and the printed code agree. */
    fun normalizePairingCode(code: String): String = code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    fun deriveRigPairKeys(code: String): RigPairKeys {
        val spec = PBEKeySpec(normalizePairingCode(code).toCharArray(), SALT, ITERATIONS, 512)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val pairId = MessageDigest.getInstance("SHA-256").digest(bytes.copyOfRange(32, 64))
            .take(16).joinToString("") { "%02x".format(it) }
        return RigPairKeys(pairId, SecretKeySpec(bytes.copyOfRange(0, 32), "AES"))
    }

    fun encryptJson(code: String, json: String): EncryptedBlob {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveRigPairKeys(code).aesKey, GCMParameterSpec(128, iv))
        val encoder = Base64.getEncoder()
        return EncryptedBlob(encoder.encodeToString(iv), encoder.encodeToString(cipher.doFinal(json.toByteArray(Charsets.UTF_8))))
    }

    /** Throws when the code is wrong or the blob was altered (the GCM tag does not match). */
    fun decryptJson(code: String, ivBase64: String, ciphertextBase64: String): String {
        val decoder = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveRigPairKeys(code).aesKey, GCMParameterSpec(128, decoder.decode(ivBase64)))
        return String(cipher.doFinal(decoder.decode(ciphertextBase64)), Charsets.UTF_8)
    }
}
