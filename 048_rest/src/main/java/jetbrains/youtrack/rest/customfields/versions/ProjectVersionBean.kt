/*
 * Exposes a project version as a version XML element. It carries the bundle element data handled
 * by BundleElementBean, plus the release date and the released and archived flags as attributes,
 * each read from the XdProjectVersion at construction.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.rest.customfields.BundleElementBean

@XmlRootElement(name = "version")
@XmlType(name = "ProjectVersionBean")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBean(enumField: XdProjectVersion? = null) : BundleElementBean(enumField) {

    /**
     * Null when no version is given, and JAXB then leaves the attribute out.
     */
    @XmlAttribute(name = "releaseDate")
    var releaseDate: Long? = enumField?.releaseDate

    @XmlAttribute(name = "released")
    var released: Boolean? = enumField?.released

    @XmlAttribute(name = "archived")
    var archived: Boolean? = enumField?.archived

}
