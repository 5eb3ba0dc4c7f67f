/*
 * Resolves a REST path string to an XdBaseIssueComment inside a transient-store transaction,
 * registered as the "commentOrDraftById" reader.
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.rest.issue.typeConvertManager

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class CommentOrDraftByIdRestStringReader : TransformerStringReader<XdBaseIssueComment>("commentOrDraftById") {
    /**
     * Any other source must convert to an Entity whose wrapped type is XdBaseIssueComment.
     * Anything else, including a null conversion, throws not-found.
     */
    override fun fromString(source: String): XdBaseIssueComment? = DnqUtils.getTransientStore().transactional {
        // The literal "new" returns null rather than throwing, and it is the only case where this
        // reader returns null.
        if (source == "new") {
            null
        } else {
            (typeConvertManager.fromString(source, Entity::class.java.name) as? Entity)?.toXd<XdEntity>() as? XdBaseIssueComment ?: throw RESTNotFoundException("Comment not found.")
        }
    }
}
