/*
 * Binds state bundles for XML: the full bundle lists its states as state elements in sortedValues
 * order, and the reference points to a bundle; both use the stateBundle root name.
 */
package jetbrains.youtrack.rest.customfields.state

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementRef

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class StateBundleBean(bundle: XdStatesBundle? = null) : BundleBean(bundle) {
    /**
     * StateBean comes from this package; a null bundle gives a null list, which is left out.
     */
    @XmlElement(name = "state")
    var state: List<StateBean>? = bundle?.sortedValues?.map { StateBean(it) }
}

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class StateBundleRef(bundle: XdStatesBundle? = null) : BundleElementRef(bundle)
