/*
 * Turns user-details JSON into a module-specific details object. deserialize reads the whole input
 * as a tree and lets the subclass create an empty instance. It then fills in the id, auth module
 * and email, and hands the same node to the subclass for its own fields. The auth module comes
 * from the constructor, not from a lookup by the JSON id.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.core.JsonLocation
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl

abstract class UserDetailsDeserializerBase<D : BaseUserDetailsImpl, M : AuthModule>(clazz: Class<D>, protected var authModule: M?) : StdDeserializer<D>(clazz) {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): D {
        val node = parser.readValueAsTree<JsonNode>()
        val details = createUserDetailsImpl()
        readCommonInfo(node, details)
        readModuleSpecificInfo(node, details)
        return details
    }

    protected abstract fun readModuleSpecificInfo(node: JsonNode, details: D)

    protected abstract fun createUserDetailsImpl(): D

    /**
     * A missing module id ends in JsonParseException. An id that is present while authModule is
     * null ends in ItemNotFoundException carrying that id. Email is read only after a module has
     * been attached.
     */
    protected fun readCommonInfo(node: JsonNode, details: D) {
        details.setId(node.getText(UserDetailsFields.ID))
        node.getText(UserDetailsFields.AUTH_MODULE_ID)?.let {
            authModule ?: throw ItemNotFoundException("AuthModule", it)
            details.authModule =  authModule!!
            node.getObject(UserDetailsFields.EMAIL)?.let {
                details.email = EmailContactImpl(it.getText(UserDetailsFields.EMAIL), it.getBoolean(UserDetailsFields.VERIFIED))
            }
            // leave before the elvis below, which is meant only for a missing module id
            return
        } ?: throw JsonParseException("Field '${UserDetailsFields.AUTH_MODULE_ID}' is not found in the user details json", JsonLocation.NA)
    }
}
