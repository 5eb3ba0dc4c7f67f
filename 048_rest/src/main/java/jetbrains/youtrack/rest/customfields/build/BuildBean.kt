/*
 * Writes one build in a bundle as JAXB XML, adding the build's assemble date to what
 * BundleElementBean writes.
 */
package jetbrains.youtrack.rest.customfields.build

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.rest.customfields.BundleElementBean

@XmlRootElement(name = "build")
@XmlType(name = "BuildBean")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBean(build: XdBuild? = null) : BundleElementBean(build) {

    @XmlAttribute(name = "assembleDate")
    var assembleDate: Long? = null

    init {
        // This runs after the superclass constructor. With no build, the attribute stays null and
        // is omitted.
        assembleDate = build?.assembleDate
    }
}
