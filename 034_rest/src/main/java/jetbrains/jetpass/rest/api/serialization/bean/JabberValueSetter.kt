/*
 * Function object that writes a nullable Jabber string into a Jabber DTO through setJabber, with
 * null passed through as is.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.JabberJSON

@Suppress("unused")internal object JabberValueSetter : (JabberJSON, String?) -> Unit {
    override fun invoke(data: JabberJSON, jabber: String?) {
        data.setJabber(jabber)
    }
}
