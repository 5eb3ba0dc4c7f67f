/*
 * Decides whether short and custom names are enabled. A per-thread value in
 * customNameHeaderProvidedHolder wins; otherwise a lazily computed, process-wide system-property
 * value is used.
 */
@file:JvmName("GapTypeIdResolverKt")

package jetbrains.gap.resource.pojo

public val customNameHeaderProvidedHolder: ThreadLocal<Boolean> = ThreadLocal()

public val isShortAndCustomNamesEnabled: Boolean
    get() {
        return customNameHeaderProvidedHolder.get() ?: isShortAndCustomNamesSystemProperty
    }

private val isShortAndCustomNamesSystemProperty: Boolean by lazy { computeShortAndCustomNamesSystemProperty() }
