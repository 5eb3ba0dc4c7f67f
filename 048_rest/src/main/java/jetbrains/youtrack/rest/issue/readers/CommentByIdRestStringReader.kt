/*
 * Resolves a REST path string to an issue comment inside a transient-store transaction, registered
 * as the "commentById" reader.
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.issue.typeConvertManager

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class CommentByIdRestStringReader : TransformerStringReader<XdIssueComment>("commentById") {
    /**
     * A null or non-Entity conversion result reaches the not-found error through the safe cast.
     * The entity is wrapped directly as XdIssueComment, with no type check after wrapping.
     */
    override fun fromString(source: String): XdIssueComment = DnqUtils.getTransientStore().transactional {
        (typeConvertManager.fromString(source, Entity::class.java.name) as? Entity)?.toXd<XdIssueComment>() ?: throw RESTNotFoundException("Comment not found.")
    }
}
