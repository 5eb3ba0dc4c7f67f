/*
 * Binds a project version bundle reference to a versionBundle XML root element, with all of its
 * content coming from BundleElementRef.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.rest.customfields.BundleElementRef

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which JAXB
 * can use when it builds instances.
 */
@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBundleRef(bundle: XdProjectVersionsBundle? = null) : BundleElementRef(bundle)
