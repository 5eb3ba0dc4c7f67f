package jetbrains.jetpass.hub2hub.dnq

import jetbrains.jetpass.hub2hub.Property

/** What the import shows of an entity in conflict: the properties it has among the known ones. */
data class Info(val properties: List<Property>) {
    companion object {
        const val UUID = "uuid"
        const val KEY = "key"
        const val NAME = "name"
        const val LOGIN = "login"
        const val URL = "url"
        const val EMAIL = "email"
        const val JABBER = "jabber"
        const val BANNED = "banned"

        /**
         * Copies the given list, so later changes to a mutable list passed in do not reach the
         * Info.
         */
        fun fromProperties(properties: List<Property>) = Info(properties.toList())

        /** A stored flag as a Boolean: older databases kept it as text or a number; null when it is neither. */
        fun toBoolean(value: Any?): Boolean? = when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase().let { if (it == "true") true else if (it == "false") false else null }
            else -> null
        }
    }
}
