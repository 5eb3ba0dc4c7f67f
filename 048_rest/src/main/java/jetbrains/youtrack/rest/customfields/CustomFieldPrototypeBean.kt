/*
 * Full view of a custom field prototype. It extends the reference bean's name, localizedName and
 * url with the type name, the private and visibility defaults, the auto-attach flag, and the
 * type's default parameters as repeated defaultParam elements.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldPrototypeBean (prototype: XdCustomFieldPrototype? = null) : CustomFieldPrototypeRef(prototype) {

    /**
     * Every property dereferences prototype with !!, so constructing with the default null throws
     * a NullPointerException; the superclass constructor already fails the same way.
     */
    @XmlAttribute(name = "type")
    val type: String = prototype!!.type.name

    @XmlAttribute(name = "isPrivate")
    val isPrivate: Boolean? = prototype!!.defaults.isPrivate

    @XmlAttribute(name = "visibleByDefault")
    val visibleByDefault = prototype!!.defaultVisibility

    @XmlAttribute(name = "autoAttached")
    val autoAttached = prototype!!.autoAttached

    @XmlElement(name = "defaultParam")
    val defaultParam = prototype!!.type.getDefaults(prototype).map {
        // Each entry of the defaults map becomes one pair. The key is cast to String?, so a key of
        // another type throws a ClassCastException.
        CustomFieldDefaultsBean(it.key as String?, it.value)
    }
}
