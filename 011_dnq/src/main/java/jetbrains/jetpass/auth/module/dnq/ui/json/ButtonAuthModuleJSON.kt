/*
 * JSON model for a "button" auth module that adds url and icon to the inherited name.
 */
package jetbrains.jetpass.auth.module.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName

/**
 * Redeclaring defaultImpl here means input with no "type" becomes this class when it is the
 * requested type.
 */
@JsonTypeName("button")
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = ButtonAuthModuleJSON::class
)
class ButtonAuthModuleJSON : AuthModuleJSON() {
    var url: String? = null
    var icon: String? = null
}
