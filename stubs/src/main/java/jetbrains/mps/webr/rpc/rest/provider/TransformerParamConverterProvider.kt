// Stand-in for the web runtime's REST parameter transformers: a parameter marked @Transformer("name") is read by
// the TransformerStringReader bean of that name; an unknown name fails the resource's start.
package jetbrains.mps.webr.rpc.rest.provider

import java.lang.reflect.Type
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader

class TransformerParamConverterProvider(readers: Collection<TransformerStringReader<*>>) : ParamConverterProvider {
    private val readersByName = readers.associateBy { it.name }

    override fun <T : Any?> getConverter(rawType: Class<T>, genericType: Type?, annotations: Array<out Annotation>?): ParamConverter<T>? {
        val transformer = annotations?.filterIsInstance<Transformer>()?.firstOrNull() ?: return null
        val reader = readersByName[transformer.value] ?: TransformerStringReader.getReader(transformer.value)
        ?: throw IllegalStateException("No transformer named [${transformer.value}]")
        return object : ParamConverter<T> {
            override fun fromString(value: String?): T? = if (value == null) null else rawType.cast(reader.fromString(value))

            override fun toString(value: T?): String = value.toString()
        }
    }
}
