/*
 * Holds the JSON descriptor of the "core" auth module; XdCoreAuthModule.getAuthModuleDescriptor
 * fills it, and nullable fields stay null unless set.
 */
package jetbrains.jetpass.auth.module.core.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON

@JsonTypeName("core")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = CoreAuthModuleJSON::class)
class CoreAuthModuleJSON : AuthModuleJSON() {
    var register: Boolean? = null
    var restorePassword: Boolean? = null
    var captcha: String? = null
}
