/*
 * One-shot helpers that turn user details into JSON and back with a single serializer or
 * deserializer. Each call builds a fresh ObjectMapper with only that handler registered. Any
 * IOException is reported as a DataAccessException that names the auth module.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer

import java.io.IOException

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataAccessException

fun <T> StdSerializer<T>.serialize(userDetails: UserDetails): String {
    val mapper = ObjectMapper()
    val module = SimpleModule()
    // Registered under its handled type, so only values of that type go through this serializer.
    module.addSerializer(handledType(), this)
    mapper.registerModule(module)
    try {
        return mapper.writeValueAsString(userDetails)
    } catch (ex: IOException) {
        throw DataAccessException(userDetails.authModuleName.plus(" user details serialization error"), ex)
    }
}

fun <T> StdDeserializer<T>.deserialize(jsonUserDetails: String, authModuleName: String): UserDetails {
    val mapper = ObjectMapper()
    val module = SimpleModule()
    module.addDeserializer(handledType() as Class<T>, this)
    mapper.registerModule(module)
    try {
        // The result is cast to UserDetails, so T must be a UserDetails type or the cast fails.
        return mapper.readValue(jsonUserDetails, handledType()) as UserDetails
    } catch (ex: IOException) {
        throw DataAccessException("$authModuleName user details deserialization error", ex)
    }
}
