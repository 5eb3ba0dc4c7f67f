/*
 * Writes a build bundle as XML, listing its builds as nested build elements.
 */
package jetbrains.youtrack.rest.customfields.build

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.rest.customfields.BundleBean

import kotlinx.dnq.query.asSequence

@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBundleBean(bundle: XdBuildsBundle? = null) : BundleBean(bundle) {

    @XmlElement(name = "build")
    var build: List<BuildBean>? = bundle?.sortedValues?.asSequence()?.sortedBy { it.ordinal }?.map { BuildBean(it) }?.toList()
}
