/*
 * A reference bean for a bundle: its name, plus a url attribute from oldRestBundleService.urlOf.
 * With a null bundle, both stay null and no URL lookup happens.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute

import jetbrains.charisma.customfields.persistence.fields.XdBundle

@SuppressWarnings("unused")
@XmlAccessorType(XmlAccessType.FIELD)
public open class BundleElementRef (bundle: XdBundle<*>? = null) {

    @XmlAttribute(name = "name")
    var name: String? = bundle?.name

    @XmlAttribute(name = "url")
    val url: String? = bundle?.let { oldRestBundleService.urlOf(it).toString() }

}
