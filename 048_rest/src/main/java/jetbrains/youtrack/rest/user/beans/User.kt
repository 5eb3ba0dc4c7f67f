/*
 * Describes a user as a "user" element: login, contact details, avatar, guest flag, the filter
 * folder set in the profile and the project of the last issue the user created. The constructor
 * taking an XdUser fills every attribute, reading the user's profile and the user profile service
 * for the two derived values.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

@XmlRootElement(name = "user")
@XmlType(name = "User")
@XmlAccessorType(XmlAccessType.FIELD)
class User {
    @XmlAttribute(name = "filterFolder")
    var filterFolder: String? = null

    @XmlAttribute(name = "lastCreatedProject")
    var lastCreatedProject: String? = null

    @XmlAttribute(name = "login")
    lateinit var login: String

    @XmlAttribute(name = "email")
    var email: String? = null

    @XmlAttribute(name = "jabber")
    var jabber: String? = null

    @XmlAttribute(name = "fullName")
    var fullName: String? = null

    @XmlAttribute(name = "avatar")
    var avatar: String? = null

    @XmlAttribute(name = "guest")
    var guest: Boolean = false

    /**
     * JAXB uses the explicit no-argument constructor, and an object built that way leaves login
     * unset and guest at false.
     */
    constructor() : super()
    constructor(user: XdUser): this() {

        // A folder set on the profile is reported by the fully qualified id SpecialFolders
        // computes from the folder's entity. No folder gives null.
        this.filterFolder = user.profile.filterFolder?.let {
            SpecialFolders.getFqFolderId(it.entity)
        }
        // The last created issue is converted to XdIssue to reach its project's short name, and a
        // missing issue or project leaves the attribute null.
        this.lastCreatedProject = userProfileService.getGeneralUserProfile(user).lastCreatedIssue?.toXd<XdIssue>()?.project?.shortName

        this.login = user.login
        this.email = user.email
        this.jabber = user.jabberAccountName
        this.fullName = user.fullName
        this.avatar = user.avatarUrl
        this.guest = user.isGuest
    }

}
