/*
 * Enumerates three reliability levels, each keyed by a string id.
 */
package jetbrains.jetpass.dao.duplicate.user

import kotlin.jvm.JvmStatic

enum class Reliability(val id: String) {
    NAME_EMAIL("name_email"),
    EMAIL("email"),
    SOMETHING("something");

    companion object {
        /**
         * Exact, case-sensitive match on id; returns null when no constant matches.
         */
        @JvmStatic fun get(id: String): Reliability? = values().firstOrNull { it.id == id }
    }
}
