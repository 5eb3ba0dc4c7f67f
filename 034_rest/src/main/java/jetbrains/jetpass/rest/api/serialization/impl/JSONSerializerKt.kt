package jetbrains.jetpass.rest.api.serialization.impl

/**
 * Builds a JSONSerializer from the reified type arguments and applies init to it before returning.
 */
inline fun <reified I : Any, reified J : Any> jsonSerializer(init: JSONSerializer<I, J>.() -> Unit) = JSONSerializer(I::class.java, J::class.java).apply { init() }
