package jetbrains.jetpass.rest.api.serialization.impl

/**
 * Target type J must be a subtype of source type I; init runs on the new serializer before it is
 * returned.
 */
inline fun <reified I : Any, reified J : I> inheritedSerializer(init: InheritedJSONSerializer<I, J>.() -> Unit) = InheritedJSONSerializer(I::class.java, J::class.java).apply { init() }
