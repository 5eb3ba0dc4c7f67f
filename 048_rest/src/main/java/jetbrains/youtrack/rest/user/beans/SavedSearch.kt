/*
 * Renders an XdSavedQuery as a "search" element whose attributes hold the name and the two sharing
 * groups and whose text content holds the query string.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.youtrack.persistent.XdSavedQuery

@XmlRootElement(name = "search")
@XmlType(name = "SavedSearch")
@XmlAccessorType(XmlAccessType.FIELD)
class SavedSearch() {

    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "visibleForGroup")
    var visibleForGroup: String? = null

    @XmlAttribute(name = "updatableByGroup")
    var updatableByGroup: String? = null

    @XmlValue
    var value: String? = null

    constructor(query: XdSavedQuery) : this() {
        this.name = query.name
        // Either group name stays null when the sharing setting or its group is absent, and JAXB
        // then leaves that attribute out.
        this.visibleForGroup = query.sharingSetting?.userGroup?.name
        this.updatableByGroup = query.updateShareSetting?.userGroup?.name
        this.value = query.query
    }
}
