/*
 * Resolves query text to a project and offers project names as completions, grouped under "Project
 * Teams" with each project's icon.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.sortedBy

object teamQueryFiledValuePattern : ValuePattern<XdProject> {
    override val placeholder: String get() = "{team}"
    override val description: String get() = "project id or name"

    /**
     * Resolution is tried first, then the name property, in the order the block lists them.
     */
    override fun matcher(value: String): ValueMatcher<XdProject> = XdProject.match(value) {
        byResolve()
        byProperty(XdProject::name)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> = XdProject.suggest(matchedText) {
        group = "Project Teams"
        getIcon = { iconURI }
        // Orders the suggested projects by name.
        sort = { sortedBy(XdProject::name) }
        byProperty(XdProject::name)
    }
}
