/*
 * Resolves a tag name from a REST parameter to an XdIssueTag among the tags that
 * watchFolderService finds for the logged-in user, inside a transient-store transaction.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdIssueTag

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

import org.springframework.stereotype.Component

@Component
class TagNameRestStringReader : TransformerStringReader<XdIssueTag>("tagName") {
    override fun fromString(source: String): XdIssueTag {
        return DnqUtils.getTransientStore().transactional {
            // Compares the stored name exactly and keeps the first match; with no match, the elvis
            // operator throws RESTNotFoundException from inside the transactional block.
            watchFolderService
                    .findTags(xdLoggedInUser).query(eq(XdIssueTag::name.getDBName(), source)).firstOrNull()
                    ?: throw RESTNotFoundException("Tag [$source] not found.")
        }
    }
}
