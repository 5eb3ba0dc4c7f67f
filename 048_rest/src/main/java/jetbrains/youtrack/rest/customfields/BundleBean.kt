/*
 * A JAXB bean that exposes a bundle's name as the name attribute. With no bundle, as with the
 * no-argument form, the name is null.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute

import jetbrains.charisma.customfields.persistence.fields.XdBundle

@SuppressWarnings("unused")
@XmlAccessorType(XmlAccessType.FIELD)
public open class BundleBean (bundle: XdBundle<*>? = null) {

    @XmlAttribute(name = "name")
    var name: String? = bundle?.name
}
