package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.rest.issue.typeConvertManager

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class XdIssueByIdStringReader : TransformerStringReader<XdIssue>("xdIssueById") {

    override fun fromString(source: String): XdIssue = DnqUtils.getTransientStore().transactional {
        // Lookup by issue id is tried first; if it fails, the source is parsed as a raw entity id
        // and must be an issue that is not deleted.
        XdIssue.findById(source) ?: ((typeConvertManager.fromString(source, Entity::class.java.name) as? Entity)?.toXd<XdEntity>() as? XdIssue)?.takeUnless { it.isDeleted }
        ?: throw RESTNotFoundException("Issue not found.")
    }
}
