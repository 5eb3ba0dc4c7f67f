/*
 * Resolves a "reportById" REST string to a report. Inside a transient-store transaction it scans
 * every report for a matching entity id and answers 404 when none matches.
 */
package jetbrains.youtrack.rest.reports.readers

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class ReportByIdRestStringReader : TransformerStringReader<XdReport<*>>("reportById") {
    /** The report with this entity id. */
    override fun fromString(source: String): XdReport<*> = DnqUtils.getTransientStore().transactional {
        // This is a linear scan in the order the query yields, and the first report whose xdId
        // equals the string exactly wins.
        XdReport.all().asSequence().firstOrNull { it.xdId == source } ?: throw RESTNotFoundException("Report [$source] not found.")
    }
}
