/*
 * Hook that modifies an agile board in extend; by default it applies only to templates whose name
 * equals getName().
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.templates.AgileTemplate

interface AgileBoardBuilderExtension {

    fun getName(): String

    fun isSuitable(template: AgileTemplate): Boolean {
        return template.name == getName()
    }

    fun extend(agile: XdAgile)
}
