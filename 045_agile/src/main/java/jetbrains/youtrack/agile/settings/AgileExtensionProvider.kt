/*
 * Registers as a named Spring service that supplies the agile plugins used to build agile resource
 * extensions.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.plugin.ResourceExtensionProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("agileExtensionProvider")
open class AgileExtensionProvider : ResourceExtensionProvider<Agile, AgileExtension, AgilePlugin>() {
    @Autowired(required = false)
    override var extensions: Collection<AgilePlugin> = listOf()
}
