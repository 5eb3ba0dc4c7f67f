/*
 * Binds enum custom fields for XML as a single value, a whole bundle with its values, or a
 * reference to a bundle. Each class takes a nullable persistent object so that the binder can
 * build an empty one. The shared members come from the base beans.
 */
package jetbrains.youtrack.rest.customfields.enumeration

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementBean
import jetbrains.youtrack.rest.customfields.BundleElementRef

/**
 * One enum value, written as a value element; all of its members come from BundleElementBean.
 */
@XmlRootElement(name = "value")
@XmlType(name = "EnumFieldBean")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBean(field: XdEnumField? = null) : BundleElementBean(field)

/** An enum bundle with its values in their order; a null bundle, as when binding a request, leaves them out. */
@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBundleBean(bundle: XdEnumFieldsBundle? = null) : BundleBean(bundle) {
    /**
     * Is null when the bundle is null, so the element is left out rather than written empty;
     * otherwise the values follow the bundle's sortedValues order.
     */
    @XmlElement(name = "value")
    var value: List<EnumFieldBean>? = bundle?.sortedValues?.map { EnumFieldBean(it) }
}

@XmlRootElement(name = "enumFieldBundle")
@XmlType(name = "EnumFieldBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBundleRef(bundle: XdEnumFieldsBundle? = null) : BundleElementRef(bundle)
