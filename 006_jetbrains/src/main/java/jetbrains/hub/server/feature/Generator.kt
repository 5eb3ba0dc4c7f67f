/*
 * Makes random UUIDs as strings in their standard text form.
 */
package jetbrains.hub.server.feature

import java.util.UUID

object Generator {
    fun newUUID() = UUID.randomUUID().toString()
}
