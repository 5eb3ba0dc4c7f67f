/*
 * Builds the versions XML element for a project version bundle, nesting one ProjectVersionBean per
 * version child after the base BundleBean data.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.rest.customfields.BundleBean

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance

@XmlRootElement(name = "versions")
@XmlType(name = "ProjectVersionBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBundleBean(bundle: XdProjectVersionsBundle? = null) : BundleBean(bundle) {

    /**
     * Children of other types are dropped and the rest are sorted by ordinal ascending, so
     * ordinals 2, 0, 1 come out as 0, 1, 2. A null bundle leaves the list null, so no version
     * elements appear.
     */
    @XmlElement(name = "version")
    var version: List<ProjectVersionBean>? =
            bundle?.children?.filterIsInstance(XdProjectVersion)?.asSequence()
                    ?.sortedBy { it.ordinal }?.map { ProjectVersionBean(it) }?.toList()

}
