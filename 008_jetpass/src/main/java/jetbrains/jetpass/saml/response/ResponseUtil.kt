/*
 * Makes random IDs: a UUID string prefixed with an underscore.
 */
package jetbrains.jetpass.saml.response

import java.util.UUID

object ResponseUtil {
    fun uuid(): String {
        return "_" + UUID.randomUUID().toString()
    }
}
