/*
 * Binds owned-value custom fields for XML as one value with its owner, a whole bundle of such
 * values in sorted order, or a reference to a bundle. When the persistent argument is null, as it
 * is when the binder reads a request, every member derived from it stays null.
 */
package jetbrains.youtrack.rest.customfields.ownedEnum

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementBean
import jetbrains.youtrack.rest.customfields.BundleElementRef

/** An owned value with its owner's login; no owner leaves the attribute out. */
@XmlRootElement(name = "ownedField")
@XmlType(name = "OwnedFieldBean")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBean(field: XdOwnedField? = null) : BundleElementBean(field) {
    @XmlAttribute(name = "owner")
    var owner: String? = field?.owner?.login
}

/**
 * Shares its root element name with OwnedFieldBundleRef; only the XML type names differ.
 */
@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBundleBean(bundle: XdOwnedFieldBundle? = null) : BundleBean(bundle) {
    /**
     * Each value becomes an ownedField element, in the order of the bundle's sortedValues.
     */
    @XmlElement(name = "ownedField")
    var ownedField: List<OwnedFieldBean>? = bundle?.sortedValues?.map { OwnedFieldBean(it) }
}

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBundleRef(bundle: XdOwnedFieldBundle? = null) : BundleElementRef(bundle)
