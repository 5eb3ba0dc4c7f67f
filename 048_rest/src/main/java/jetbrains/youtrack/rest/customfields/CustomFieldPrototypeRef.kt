/*
 * Reference view of a custom field prototype carrying its name, its localized name and a url built
 * from the name. Despite the null default, prototype must be non-null, since the !! on name throws
 * otherwise.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeRef")
@XmlAccessorType(XmlAccessType.FIELD)
public open class CustomFieldPrototypeRef (prototype: XdAbstractCustomFieldPrototype? = null)  {

    @XmlAttribute(name = "name")
    val name: String = prototype!!.name

    @XmlAttribute(name = "localizedName")
    val localizedName = prototype!!.localizedName

    /**
     * The url is derived from name, which declaration order initializes first.
     */
    @XmlAttribute(name = "url")
    val url: String = OldRestCustomFieldsPrototypesResource.urlOf(name).toString()
}
