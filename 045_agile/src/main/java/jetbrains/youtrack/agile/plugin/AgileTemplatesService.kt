/*
 * Finds injected agile board builder extensions either by template suitability or by exact name.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilderExtension
import jetbrains.youtrack.agile.templates.AgileTemplate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class AgileTemplatesService {

    /**
     * Because the dependency is optional, the list stays null when no extension beans exist, and
     * both lookups then return null instead of an empty collection.
     */
    @Autowired(required = false)
    private var extensions: List<AgileBoardBuilderExtension>? = null

    fun suitableExtensions(template: AgileTemplate): Collection<AgileBoardBuilderExtension>? {
        return extensions?.filter { it.isSuitable(template) }
    }

    fun suitableExtensions(name: String): Collection<AgileBoardBuilderExtension>? {
        return extensions?.filter { it.getName() == name }
    }
}
