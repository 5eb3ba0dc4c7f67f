package jetbrains.jetpass.api.settings

import jetbrains.jetpass.api.ssl.KeyStore

/**
 * The mail server that notifications are sent through.
 */
interface SMTPSettings : Settings {
    val isEnabled: Boolean
    val keyStore: KeyStore?
    val host: String?
    val port: Int
    val protocol: String
    val from: String?
    val login: String?
    val password: String?
}
