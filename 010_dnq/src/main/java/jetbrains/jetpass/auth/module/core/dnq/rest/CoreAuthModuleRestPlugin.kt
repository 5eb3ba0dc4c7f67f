/*
 * A REST plugin that dispatches named operations on a core auth module; the one operation it
 * recognises is handed to the injected DAO plugin.
 */
package jetbrains.jetpass.auth.module.core.dnq.rest

import com.fasterxml.jackson.databind.JsonNode
import javax.inject.Inject
import javax.servlet.http.HttpServletRequest
import jetbrains.jetpass.auth.module.core.dnq.dao.CoreAuthModuleDAOPlugin
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule
import jetbrains.jetpass.auth.module.dnq.rest.AuthModuleRestPlugin
import org.springframework.stereotype.Component

@Component
class CoreAuthModuleRestPlugin @Inject constructor(private val daoPlugin: CoreAuthModuleDAOPlugin) : AuthModuleRestPlugin<CoreAuthModule>() {
    override fun invoke(request: HttpServletRequest, authModule: CoreAuthModule, operation: String, parameter: JsonNode?): Any? {
        // Both sides are lowercased, so "RequirePasswordChange" and "requirepasswordchange" both
        // match; an unmatched name goes to throwOperationNotFound with the caller's original
        // spelling.
        val lowerOp = operation.toLowerCase()
        return when (lowerOp) {
            "requirePasswordChange".toLowerCase() -> {
                daoPlugin.requirePasswordChange()
                // After the DAO call, the operation returns null as its result.
                null
            }
            else -> throwOperationNotFound(operation)
        }
    }
}
