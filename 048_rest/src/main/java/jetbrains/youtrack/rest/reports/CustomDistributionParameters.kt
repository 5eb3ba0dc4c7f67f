/*
 * Holds report parameters carrying an optional list of series settings, which JAXB writes as
 * "serieses" under a "parameters" root.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlType(name = "CustomDistributionParameters")
@XmlRootElement(name = "parameters")
class CustomDistributionParameters(@XmlElement(name = "serieses") var serieses: List<SeriesSettingsBean>? = null) : ReportParameters()
