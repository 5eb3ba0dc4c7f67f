/*
 * JAXB bean for a project's time-tracking settings. The constructor from XdTimeTrackingSettings
 * fills it for reading. A bean that JAXB builds from a request starts with every member null,
 * which is how an absent member is told apart from a given one.
 */
package jetbrains.youtrack.rest.timetracking.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

/** A project's time-tracking settings: read as they are, and written member by member (absent ones are kept). */
@XmlRootElement(name = "settings")
@XmlType(name = "TimeTrackingSettings")
@XmlAccessorType(XmlAccessType.FIELD)
class TimeTrackingSettings() {
    @XmlAttribute(name = "enabled")
    var enabled: Boolean? = null

    @XmlElement(name = "estimation")
    var estimation: FieldRef? = null

    @XmlElement(name = "spentTime")
    var spentTime: FieldRef? = null

    constructor(settings: XdTimeTrackingSettings) : this() {
        enabled = settings.enabled
        // A field is named by its prototype's name; with no field linked, the member stays null
        // and its element is left out.
        estimation = settings.estimate?.let { FieldRef(it.prototype.name) }
        spentTime = settings.spentTime?.let { FieldRef(it.prototype.name) }
    }

    /**
     * It holds only a name and has no root element, so it appears nested inside the settings.
     */
    @XmlType(name = "TimeTrackingFieldRef")
    @XmlAccessorType(XmlAccessType.FIELD)
    class FieldRef() {
        @XmlAttribute(name = "name")
        var name: String? = null

        constructor(name: String) : this() {
            this.name = name
        }
    }
}
