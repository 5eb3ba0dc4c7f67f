/*
 * Serializes an XdIssueTag as a "search" element, the same root name SavedSearch uses, with the
 * name, the sharing-group attributes and an untagOnResolve flag. UserTagResource returns it from
 * its two read endpoints.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueTag

@XmlRootElement(name = "search")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tag")
class Tag() {

    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "visibleForGroup")
    var visibleForGroup: String? = null

    @XmlAttribute(name = "updatableByGroup")
    var updatableByGroup: String? = null

    @XmlAttribute(name = "untagOnResolve")
    var untagOnResolve: Boolean = false

    constructor(tag: XdIssueTag) : this() {
        this.name = tag.name
        // Group names are null when no sharing setting or group exists.
        this.visibleForGroup = tag.sharingSetting?.userGroup?.name
        this.updatableByGroup = tag.updateShareSetting?.userGroup?.name
        // The flag is read for the tag's owner, which matches the user postTag writes it for, so
        // any caller sees the owner's setting.
        this.untagOnResolve = tag.isWatched(tag.owner, RuleType.UNTAG_ON_RESOLVE)
    }
}
