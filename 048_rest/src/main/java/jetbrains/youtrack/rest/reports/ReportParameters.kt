/*
 * Query parameters shared by all report kinds. The fields are mutable with null defaults so that a
 * subtype can be created first and filled afterwards by ReportParametersRender.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.rest.project.beans.ProjectShort

@XmlRootElement(name = "parameters")
@XmlType(name = "ReportParameters")
open class ReportParameters(
    @XmlElement(name = "projects")
    var projects: List<ProjectShort>? = null,

    @XmlElement(name = "query")
    var query: String? = null,

    @XmlElement(name = "queryUrl")
    var queryUrl: String? = null,

    @XmlElement(name = "issuesQuery")
    var issuesQuery: String? = null
)
