/*
 * Binds user bundles for XML as user and userGroup lists, and as a reference to a bundle; with a
 * null bundle both lists stay null and are left out.
 */
package jetbrains.youtrack.rest.customfields.user

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementRef
import jetbrains.youtrack.rest.group.UserGroupRef
import jetbrains.youtrack.rest.user.beans.UserRef
import kotlinx.dnq.query.asSequence

/**
 * A user bundle: its users and groups, or with [plainUserList] every user it gives (the members of its groups
 * too) and no groups.
 */
@XmlRootElement(name = "userBundle")
@XmlType(name = "UserFieldBundle")
@XmlAccessorType(XmlAccessType.FIELD)
class UserFieldBundle(bundle: XdUsersBundle? = null, plainUserList: Boolean = false) : BundleBean(bundle) {
    /**
     * Users are sorted by login so the order is stable. getUsers() is used only for the plain
     * list; otherwise the bundle's individuals are used.
     */
    @XmlElement(name = "user")
    var user: List<UserRef>? = bundle?.let { b ->
        (if (plainUserList) b.getUsers() else b.individuals).asSequence().sortedBy { it.login }.map { UserRef(it) }.toList()
    }

    /**
     * takeIf drops the groups whenever plainUserList is set, because their members already appear
     * in the user list; groups are not sorted.
     */
    @XmlElement(name = "userGroup")
    var userGroup: List<UserGroupRef>? = bundle?.takeIf { !plainUserList }?.groups?.asSequence()?.map { UserGroupRef(it) }?.toList()
}

@XmlRootElement(name = "userBundle")
@XmlType(name = "UserFieldBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class UserFieldBundleRef(bundle: XdUsersBundle? = null) : BundleElementRef(bundle)
