package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.links.persistent.Link
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** Tags taken off and put on, by name. */
@XmlRootElement(name = "tags")
@XmlType(name = "TagChange")
@XmlAccessorType(XmlAccessType.FIELD)
class TagChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * The event has to be given: with the default null this throws NullPointerException, so JAXB
     * cannot build these views from XML. Tags are named in the event's order.
     */
    @XmlElement(name = "removed")
    val removed: List<String> = event!!.removedLinks.map { it.toXd<XdIssueTag>().name }

    @XmlElement(name = "added")
    val added: List<String> = event!!.addedLinks.map { it.toXd<XdIssueTag>().name }
}

/** The project an issue was moved from and to, by short name. */
@XmlRootElement(name = "project")
@XmlType(name = "ProjectChange")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * Only the first link on each side is read. When there is none the value is null and the
     * element is left out.
     */
    @XmlElement(name = "removed")
    val removed: String? = event!!.removedLinks.firstOrNull()?.toXd<XdProject>()?.shortName

    @XmlElement(name = "added")
    val added: String? = event!!.addedLinks.firstOrNull()?.toXd<XdProject>()?.shortName
}

/** The users and groups an issue was made visible to or hidden from, by login or name. */
@XmlRootElement(name = "permittedGroup")
@XmlType(name = "PermittedGroupChange")
@XmlAccessorType(XmlAccessType.FIELD)
class PermittedGroupChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * Users are named by login and groups by name, each in the event's order.
     */
    @XmlElement(name = "removed")
    val removed: List<String> = event!!.removedLinks.map { nameOf(it.toXd()) }

    @XmlElement(name = "added")
    val added: List<String> = event!!.addedLinks.map { nameOf(it.toXd()) }

    /**
     * Any entity that is not a user is cast to a group; any other kind fails with
     * ClassCastException.
     */
    private fun nameOf(entity: XdEntity) = if (entity is XdUser) entity.login else (entity as XdUserGroup).name
}

/** Issues linked and unlinked under one link name, by id. */
@XmlRootElement(name = "issueLink")
@XmlType(name = "IssueLinkChange")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueLinkChangeVO(roleName: String? = null, event: Event? = null) : ChangeVO(event) {
    /**
     * The link name comes from the caller, not from the event. Null leaves the attribute out.
     */
    @XmlAttribute(name = "role")
    val role: String? = roleName

    /**
     * Each issue is named by its readable id, in the event's order.
     */
    @XmlElement(name = "removed")
    val removed: List<String> = event!!.removedLinks.map { it.toXd<XdIssue>().idReadable }

    @XmlElement(name = "added")
    val added: List<String> = event!!.addedLinks.map { it.toXd<XdIssue>().idReadable }
}

/** Links removed and added, in the older form of a field: each as its name and the other issue's id. */
@XmlRootElement(name = "field")
@XmlType(name = "LinkChangeField")
@XmlAccessorType(XmlAccessType.FIELD)
class LinkChangeFieldVO(removedLinks: List<Link>? = null, addedLinks: List<Link>? = null) : CompatibleFieldVO("links") {
    /**
     * Each entry is the link name, a space, then the other issue's id: name "r" and id "P-1" give
     * "r P-1". A null list throws here.
     */
    @XmlElement(name = "oldValue")
    val oldValue: List<String> = removedLinks!!.map { it.role + " " + it.to.toXd<XdIssue>().idReadable }

    @XmlElement(name = "newValue")
    val newValue: List<String> = addedLinks!!.map { it.role + " " + it.to.toXd<XdIssue>().idReadable }
}

/** A change of a kind that has no view of its own. */
@XmlRootElement(name = "legacy")
@XmlType(name = "LegacyChange")
class LegacyChangeVO(event: Event? = null) : ChangeVO(event)

/** A link change that names no kind of link between issues. */
@XmlRootElement(name = "link")
@XmlType(name = "LinkChange")
class LinkChangeVO(event: Event? = null) : ChangeVO(event)

/** A change of the sprints an issue is in. */
@XmlRootElement(name = "sprint")
@XmlType(name = "SprintChange")
class SprintChangeVO(event: Event? = null) : ChangeVO(event)

/**
 * The root is "field", as with the other compatible fields; only the XML type name tells the field
 * kinds apart.
 */
@XmlRootElement(name = "field")
@XmlType(name = "SprintChangeField")
class SprintChangeFieldVO(fieldName: String? = null) : CompatibleFieldVO(fieldName)

/**
 * The root is "field" here too, so only the XML type name tells this field from the others.
 */
@XmlRootElement(name = "field")
@XmlType(name = "SingleCompatibleField")
class SingleCompatibleFieldVO(fieldName: String? = null) : CompatibleFieldVO(fieldName)
