package jetbrains.jetpass.core.security

import java.security.SecureRandom

/**
 * One shared generator for the whole process, created on first access of this object.
 */
object SecureRandomSingleton {

    private const val METHOD = "SHA1PRNG"

    // The first call makes the generator seed itself right away
    private val secureRandom = SecureRandom.getInstance(METHOD).also { it.nextInt() }

    @JvmStatic
    fun get(): SecureRandom = secureRandom
}
