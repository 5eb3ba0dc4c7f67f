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
    /**
     * Holds the name of a Protocol, e.g. "SMTP+TLS"; Protocol.fromName turns it back, or gives
     * null for an unknown name.
     */
    val protocol: String
    val from: String?
    val login: String?
    val password: String?

    /**
     * The ways to talk to the mail server, named as the settings store them.
     */
    enum class Protocol(private val protocolName: String) {
        // These names are what the settings store, so renaming one leaves stored values
        // unreadable.
        SMTP("SMTP"),
        SMTP_SSL("SMTP+SSL"),
        SMTP_TLS("SMTP+TLS");

        fun getName(): String = protocolName

        companion object {
            /**
             * The protocol of the given name, ignoring case; null when the name is unknown.
             */
            fun fromName(name: String?): Protocol? = values().firstOrNull { it.protocolName.equals(name, ignoreCase = true) }
        }
    }
}
