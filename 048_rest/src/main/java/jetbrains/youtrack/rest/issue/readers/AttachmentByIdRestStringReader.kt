/*
 * Resolves a REST path string to an issue attachment inside a transient-store transaction,
 * registered as the "attachmentById" reader.
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.rest.issue.typeConvertManager

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class AttachmentByIdRestStringReader : TransformerStringReader<XdIssueAttachment>("attachmentById") {
    /**
     * The source is converted to an Entity, wrapped as a generic XdEntity, then narrowed, so an
     * entity of another type gives not-found. A conversion result that is not an Entity fails the
     * hard cast instead.
     */
    override fun fromString(source: String) = DnqUtils.getTransientStore().transactional {
        (typeConvertManager.fromString(source, Entity::class.java.name) as Entity).toXd<XdEntity>() as? XdIssueAttachment ?: throw RESTNotFoundException("Attachment not found.")
    }
}
