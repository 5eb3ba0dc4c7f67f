/*
 * Carries a saved query's name and query text as attributes of a "query" XML element, copied from
 * an XdSavedQuery by the secondary constructor.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdSavedQuery

@XmlRootElement(name = "query")
@XmlType(name = "Query")
@XmlAccessorType(XmlAccessType.FIELD)
class Query() {
    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "query")
    var query: String? = null


    constructor(savedQuery: XdSavedQuery) : this() {
        this.name = savedQuery.name
        this.query = savedQuery.query
    }
}
