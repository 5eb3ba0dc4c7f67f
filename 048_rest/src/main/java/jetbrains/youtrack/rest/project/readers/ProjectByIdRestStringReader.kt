/*
 * Turns a string from a request into a project entity for the REST layer, registered under the
 * name projectById.
 */
package jetbrains.youtrack.rest.project.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject
import org.springframework.stereotype.Component

@Component
class ProjectByIdRestStringReader : TransformerStringReader<Entity>("projectById") {
    /** The project with this short name, as an entity. */
    override fun fromString(source: String): Entity = DnqUtils.getTransientStore().transactional {
        // The lookup runs in a transaction of the transient store; an unknown short name answers
        // 404 through RESTNotFoundException.
        XdProject.findByKey(source)?.entity ?: throw RESTNotFoundException("Project [$source] not found.")
    }
}
