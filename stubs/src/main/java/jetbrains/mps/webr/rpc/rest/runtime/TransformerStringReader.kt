// Stand-in for the web runtime's REST TransformerStringReader: a named converter from a request string to a
// value, looked up by the name that a parameter's @Transformer gives.
package jetbrains.mps.webr.rpc.rest.runtime

import java.util.concurrent.ConcurrentHashMap

abstract class TransformerStringReader<T>(val name: String) {
    init {
        readers[name] = this
    }

    abstract fun fromString(source: String): T?

    companion object {
        private val readers = ConcurrentHashMap<String, TransformerStringReader<*>>()

        /** The reader registered under [name]; the last one constructed wins. */
        @JvmStatic
        fun getReader(name: String): TransformerStringReader<*>? = readers[name]
    }
}
