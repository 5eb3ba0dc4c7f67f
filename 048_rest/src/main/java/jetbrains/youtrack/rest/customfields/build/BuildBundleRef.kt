/*
 * Gives the reference form of a build bundle: it adds no fields and only names the buildBundle
 * element and the BuildBundleRef type over BundleElementRef. It shares that element name with
 * BuildBundleBean.
 */
package jetbrains.youtrack.rest.customfields.build

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.rest.customfields.BundleElementRef

@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBundleRef(bundle: XdBuildsBundle? = null) : BundleElementRef(bundle)
