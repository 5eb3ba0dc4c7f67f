package jetbrains.jetpass.pojo.api.ssl

import jetbrains.jetpass.api.ssl.KeyStoreData

/** Key store bytes (Base64) with their password. */
data class KeyStoreDataImpl(private val bytes: String?, private val password: String) : KeyStoreData {
    /**
     * The bytes may be null; the password never is.
     */
    override fun getBytes(): String? = bytes
    override fun getPassword(): String = password
}
