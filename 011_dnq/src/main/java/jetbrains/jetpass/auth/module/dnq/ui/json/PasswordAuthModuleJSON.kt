/*
 * JSON model for a "password" auth module that adds a url and optional register and restore links.
 */
package jetbrains.jetpass.auth.module.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * As in the base class, input with no "type" falls back to this class when it is deserialized
 * directly.
 */
@JsonTypeName("password")
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    defaultImpl = PasswordAuthModuleJSON::class
)
class PasswordAuthModuleJSON : AuthModuleJSON() {
    var url: String? = null
    var registerLink: LinkJSON? = null
    var restoreLink: LinkJSON? = null
}
