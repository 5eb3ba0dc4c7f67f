/*
 * Serializes UserDetails subtypes with Jackson. serialize writes writeCommonInfo and then the
 * subclass's writeModuleSpecificInfo, both within one obj block on the same generator. Common
 * fields therefore always come before module-specific ones, and subclasses only add their own
 * fields.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerationException
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import jetbrains.jetpass.api.authority.details.UserDetails
import java.io.IOException

abstract class UserDetailsSerializerBase<D : UserDetails>(clazz: Class<D>) : StdSerializer<D>(clazz) {
    @Throws(IOException::class, JsonGenerationException::class)
    override fun serialize(details: D, jgen: JsonGenerator, provider: SerializerProvider) {
        jgen.obj {
            writeCommonInfo(jgen, details)
            writeModuleSpecificInfo(jgen, details)
        }
    }

    @Throws(IOException::class)
    protected fun writeCommonInfo(jgen: JsonGenerator, details: D) = with(jgen) {
        writeId(details.id)

        // Details with no auth module still reach writeAuthModule, which is then given a null id.
        details.authModule.let {
            writeAuthModule(it?.id)
        }

        writeEmail(details.email)
    }

    @Throws(IOException::class)
    protected abstract fun writeModuleSpecificInfo(jgen: JsonGenerator, details: D)
}
