/*
 * Resolves a "workTypeById" REST string to a kind of work inside a transient-store transaction,
 * answering 404 when nothing matches.
 */
package jetbrains.youtrack.rest.timetracking.readers

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class WorkTypeByIdRestStringReader : TransformerStringReader<XdWorkItemType>("workTypeById") {
    /** The kind of work with this entity id, or else with this name. */
    override fun fromString(source: String): XdWorkItemType = DnqUtils.getTransientStore().transactional {
        // The first type in query order whose entity id equals the string, or whose name matches
        // it ignoring case, wins; for example "testing" finds "Testing".
        XdWorkItemType.all().asSequence().firstOrNull { it.xdId == source || it.name.equals(source, ignoreCase = true) }
                ?: throw RESTNotFoundException("Work item type [$source] not found.")
    }
}
