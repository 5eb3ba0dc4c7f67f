/*
 * Base JSON model for auth modules: Jackson reads the subtype name from "type", and input without
 * that property deserializes to this base class.
 */
package jetbrains.jetpass.auth.module.dnq.ui.json

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = AuthModuleJSON::class
)
open class AuthModuleJSON {
    var name: String? = null
}
