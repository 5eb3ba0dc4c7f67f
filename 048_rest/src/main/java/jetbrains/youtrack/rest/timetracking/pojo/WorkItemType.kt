/*
 * JAXB bean "workType" that shows a kind of work by entity id and name. The empty constructor lets
 * JAXB create it, and the other copies both values from the entity.
 */
package jetbrains.youtrack.rest.timetracking.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

@XmlRootElement(name = "workType")
@XmlType(name = "WorkItemType")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItemType() {
    @XmlAttribute(name = "id")
    var id: String? = null

    @XmlAttribute(name = "name")
    var name: String? = null

    constructor(type: XdWorkItemType) : this() {
        id = type.xdId
        name = type.name
    }
}
