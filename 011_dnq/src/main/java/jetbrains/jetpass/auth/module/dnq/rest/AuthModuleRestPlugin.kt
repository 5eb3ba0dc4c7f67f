/*
 * Base for REST extensions that run named operations on one auth module type. Subclasses override
 * invoke and call throwOperationNotFound for any operation name they don't handle.
 */
package jetbrains.jetpass.auth.module.dnq.rest

import com.fasterxml.jackson.databind.JsonNode

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.module.AuthModule

import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

abstract class AuthModuleRestPlugin<T : AuthModule> {

    /**
     * Resolved from the subclass's concrete T when the plugin is built. Its simple name labels the
     * not-found error.
     */
    val type: Class<T> = inferTypeParameterClass(AuthModuleRestPlugin::class.java, "T", javaClass)

    open operator fun invoke(request: HttpServletRequest, authModule: T, operation: String, parameter: JsonNode? = null): Any? =
            throwOperationNotFound(operation)

    protected fun throwOperationNotFound(operation: String): Nothing =
            throw OperationNotFoundPluginException(type.simpleName, operation)
}
