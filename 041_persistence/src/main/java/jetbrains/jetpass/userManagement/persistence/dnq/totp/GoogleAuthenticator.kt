package jetbrains.jetpass.userManagement.persistence.dnq.totp

import com.ackbox.totp.TOTPSecretKey
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A new secret with the one-time scratch codes that stand in for a lost authenticator app. */
class TOTPCredentials(val secretKey: TOTPSecretKey, val scratchCodes: List<Int>)

/**
 * Time-based one-time passwords as authenticator apps make them (RFC 6238: HMAC-SHA1, 30 second
 * steps, 6 digits); a code of the step before or after is accepted too, for clock drift.
 */
class TOTPAuthenticator(private val clock: () -> Long = System::currentTimeMillis) {
    private val random = SecureRandom()

    /**
     * A scratch code is 10,000,000 plus 0 to 89,999,999, so it always has 8 digits and cannot be
     * mistaken for a 6-digit code.
     */
    fun createCredentials(): TOTPCredentials =
        TOTPCredentials(TOTPSecretKey.random(), List(SCRATCH_CODES) { 10_000_000 + random.nextInt(90_000_000) })

    fun authorize(key: TOTPSecretKey, code: Int): Boolean {
        // Converts milliseconds to 30-second steps. For example, 90,000 ms gives step 3, and then
        // codes of steps 2, 3 and 4 pass.
        val step = clock() / 1000 / STEP_SECONDS
        return (-WINDOW..WINDOW).any { code(key, step + it) == code }
    }

    fun code(key: TOTPSecretKey, step: Long): Int {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.secret, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        // The low 4 bits of the last byte pick a start of 0 to 15, so the four bytes read always
        // lie inside the 20-byte HMAC-SHA1.
        val offset = hash[hash.size - 1].toInt() and 0xf
        // The 0x7f mask clears the sign bit, so the result is never negative and the remainder is
        // 0 to 999,999.
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
        // A code with leading zeros, such as 012345, is compared as the int 12345.
        return binary % 1_000_000
    }

    companion object {
        private const val STEP_SECONDS = 30L
        private const val WINDOW = 1
        private const val SCRATCH_CODES = 5
    }
}

internal val googleAuthenticator = TOTPAuthenticator()
