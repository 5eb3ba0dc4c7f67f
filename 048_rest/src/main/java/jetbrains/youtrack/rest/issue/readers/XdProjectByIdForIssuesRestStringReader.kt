/*
 * Resolves a REST path string to a project by its key inside a transient-store transaction, for
 * the "xdProjectByIdForIssues" reader.
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject

import org.springframework.stereotype.Component

@Component
class XdProjectByIdForIssuesRestStringReader : TransformerStringReader<XdProject>("xdProjectByIdForIssues") {
    override fun fromString(source: String): XdProject = DnqUtils.getTransientStore().transactional {
        // The string is used directly as the project key, with no typeConvertManager step, and an
        // unknown key throws not-found.
        XdProject.findByKey(source) ?: throw RESTNotFoundException("Project not found.")
    }
}
