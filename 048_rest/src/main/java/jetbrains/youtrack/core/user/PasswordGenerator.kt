/*
 * Makes random passwords, drawing each character on its own from a fixed alphabet with one shared
 * SecureRandom.
 */
package jetbrains.youtrack.core.user

import java.security.SecureRandom

object PasswordGenerator {
    /**
     * Has 57 characters: there is no l, I, O, 0 or 1.
     */
    private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /** A random password of 12 letters and digits. */
    @JvmStatic
    fun generate(): String = (1..12).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
}
