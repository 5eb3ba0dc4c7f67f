/*
 * Function object that stores a nullable URL string on a Gravatar DTO through setUrl, with null
 * passed through as is.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.GravatarJSON

@Suppress("unused")internal object GravatarUrlSetter : (GravatarJSON, String?) -> Unit {
    override fun invoke(data: GravatarJSON, uRL: String?) {
        data.setUrl(uRL)
    }
}
