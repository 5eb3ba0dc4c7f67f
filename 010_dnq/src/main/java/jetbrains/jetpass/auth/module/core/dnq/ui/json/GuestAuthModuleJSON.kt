/*
 * Holds the JSON descriptor of the "guest" auth module, which adds an optional login link; the
 * "type" property selects it, defaulting to this class.
 */
package jetbrains.jetpass.auth.module.core.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.ui.json.LinkJSON

@JsonTypeName("guest")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GuestAuthModuleJSON::class)
class GuestAuthModuleJSON : AuthModuleJSON() {
    var loginLink: LinkJSON? = null
}
