/*
 * Builds the XML form of an issue's watchers: a root "watchers" element with a size and a wrapped
 * list of "watcher" elements. JAXB reads the fields directly and uses the empty constructor. The
 * other constructor fills both fields from IssueWatchers.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.smartui.watchFolder.IssueWatchers
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

@XmlRootElement(name = "watchers")
@XmlType(name = "WatchersList")
@XmlAccessorType(XmlAccessType.FIELD)
class WatchersList {
    @XmlElement(name = "size")
    var size: Int = 0

    @XmlElementWrapper(name = "watchers")
    @XmlElement(name = "watcher")
    lateinit var watcher: List<Watcher>

    constructor()

    constructor(watchers: IssueWatchers) {
        // The count is taken from IssueWatchers as it is, not recounted from the list built on the
        // next line.
        size = watchers.size
        watcher = getWatchers(watchers)
    }

    /**
     * Direct watchers come first, each paired with the watched issue. Then one entry per
     * duplicatesWatchers pair is appended, pairing the key user with the value entity.
     */
    private fun getWatchers(watchers: IssueWatchers): List<Watcher> {
        val result = watchers.watchers
            .map { Watcher(it.toXd<XdUser>(), watchers.issue.toXd())}
            .toMutableList()
        watchers.duplicatesWatchers.forEach {
            result += Watcher(it.key.toXd(), it.value.toXd())
        }
        return result
    }
}
