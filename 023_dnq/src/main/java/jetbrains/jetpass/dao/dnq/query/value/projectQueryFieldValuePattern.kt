/*
 * Resolves a filter query value to one project through XdProject.match, and suggests projects by
 * key or name together with their icons. Both methods configure lookups on XdProject and keep no
 * state of their own.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

object projectQueryFieldValuePattern : ValuePattern<XdProject> {
    override val placeholder get() = "{project}"

    override val description get() = "project id, key, or name"

    override fun matcher(value: String): ValueMatcher<XdProject> =
        XdProject.match(value) {
            byResolve()
            byProperty(XdProject::key)
            byProperty(XdProject::name)
        }

    override fun suggest(matchedText: String): Iterable<NameOption> =
        XdProject.suggest(matchedText) {
            group = "Projects"
            // The lambda reads iconURI from each suggested project, which it takes as its
            // receiver.
            getIcon = { iconURI }
            byProperty(XdProject::key)
            byProperty(XdProject::name)
        }
}
