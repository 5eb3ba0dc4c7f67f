/*
 * Acts as the "extensions" extension point of an Agile resource and serializes each extension as a
 * top-level JSON property.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonAnyGetter
import jetbrains.charisma.plugin.PluggableResourceExtensionPoint
import jetbrains.springframework.configuration.runtime.ServiceLocator

open class AgileExtensions(parent: Agile? = null) :
    PluggableResourceExtensionPoint<Agile, AgileExtension>(parent, "extensions") {
    override val extensionProvider: AgileExtensionProvider = ServiceLocator.getBean("agileExtensionProvider") as AgileExtensionProvider

    @JsonAnyGetter
    override fun getAll(): Map<String, AgileExtension> = super.getAll()
}
