/*
 * Renders a stored event as a "debugEvent" element of short-named fields. These are the event id,
 * a four-letter type code, the member name, the timestamp, the author's id and full name, the
 * readable issue id, and the target's id string and type. The event must be non-null, and each
 * field is read once at construction.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType

@Suppress("unused")
@XmlRootElement(name = "debugEvent")
@XmlType(name = "DebugEvent")
@XmlAccessorType(XmlAccessType.FIELD)
class DebugEventVO(event: XdAbstractEvent?) {
    @XmlElement(name = "evId")
    val evId: Long = event!!.id

    @XmlElement(name = "tyId")
    val tyId: String? = evalTyId(event!!)

    @XmlElement(name = "meId")
    val meId: String? = event!!.memberName

    @XmlElement(name = "time")
    val time: Long? = event!!.timestamp

    @XmlElement(name = "auId")
    val auId: String? = event!!.author.xdId

    @XmlElement(name = "auNm")
    val auNm: String? = event!!.author.fullName

    @XmlElement(name = "isId")
    val isId: String? = event!!.issue.idReadable

    @XmlElement(name = "taId")
    val taId: String? = try {
        event!!.target.toIdString()
    } catch (ex: IllegalAccessException) {
        null
    }

    @XmlElement(name = "taTy")
    val taTy: String? = try {
        event!!.target.type
    } catch (ex: IllegalAccessException) {
        null
    }

    // four-letter code of the event type
    private fun evalTyId(pe: XdAbstractEvent): String = pe.type.let {
        // Any type other than MODIFY_LINK, MODIFY_PROPERTY or ADD maps to REM_.
        if (it == XdEventType.MODIFY_LINK) {
            "LINK"
        } else if (it == XdEventType.MODIFY_PROPERTY) {
            "PROP"
        } else if (it == XdEventType.ADD) {
            "ADD_"
        } else {
            "REM_"
        }
    }
}
