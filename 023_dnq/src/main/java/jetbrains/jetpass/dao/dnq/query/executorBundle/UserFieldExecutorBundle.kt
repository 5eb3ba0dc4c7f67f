/*
 * Registers the query fields and sorts that user searches understand. As a Spring bean for
 * XdBaseUser, it is picked up by QueryExecutor and merged with any other bundle of the same type.
 * Everything is set up in init: primary and identity fields, two sorts, and value fields that map
 * contact entities back to their users. It also adds the banned and guest flags and five access
 * tuples. Every access tuple goes through the private helpers, which turn project roles into users
 * with toRelatedUsers and never hide the field.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/**
 * Being a bean puts it among the bundles QueryExecutor filters by entity type when none are set on
 * the executor.
 */
@Component
class UserFieldExecutorBundle : AuthorityHolderFiledExecutorBundle<XdBaseUser>(XdBaseUser) {
    init {
        primaryFields += listOf("login", "name")
        identityFields += listOf("id", "login")

        sort(XdBaseUser::login)
        // The visible name sorts under the field name name, matching the name query below.
        sort(XdBaseUser::visibleName, "name")

        // Through queryUUID, an id matches a user's current id or one of its former ids.
        queryUUID(XdBaseUser, "User")
        queryPropertyEquals(XdBaseUser::login, QValue.userLogin, "User with the given login")
        queryPropertyEquals(XdBaseUser::visibleName, QValue.userName, "Users with the given name", "name")

        // This and the next two fields find contact entities by value and map them to their users;
        // mapDistinct gives each user once even when several contacts match.
        query("email", QValue.profileEmail, "Users with the given email") {
            XdEmailContact.query(XdEmailContact::email eq it).mapDistinct(XdEmailContact::user)
        }
        query("jabber", QValue.jabber, "Users with the given jabber address") {
            XdJabberContact.query(XdJabberContact::jabber eq it).mapDistinct(XdJabberContact::user)
        }
        query("vcsName", QValue.vcsUserName, "Users with the given VCS user name") {
            XdVCSUserName.query(XdVCSUserName::name eq it).mapDistinct(XdVCSUserName::user)
        }

        query("group", QValue.group, "Users of the given group or of its subgroups") { it.transitiveUsers }
        // An unknown licence id yields an empty query rather than an error.
        query("hasLicense", QValue.value, "Users of the licence with the given ID") {
            XdLicenseSettings.resolve(it)?.users ?: XdBaseUser.emptyQuery()
        }

        // These fields take no value; guest matches only XdGuestUser entities.
        queryIs("banned", "Banned users") { XdBaseUser.query(XdBaseUser::banned eq true) }
        queryIs("guest", "The guest user") { XdGuestUser.all() }

        // Each form picks the getProjectRoles overload that fits its value types, so project with
        // role also counts that role granted in the global project.
        accessTuple("Users that have the given role in the given project",
                "project" to QValue.project, "with" to QValue.role, this::getProjectRoles)
        accessTuple("Users that have the given permission in the given project",
                "project" to QValue.project, "with" to QValue.permission, this::getProjectRoles)
        accessTuple("Users that have some role in the given project",
                "project" to QValue.project, this::getProjectRoles)
        // With no project given, a project role of the role or permission in any project counts.
        accessTuple("Users that have the given role in some projects",
                "with" to QValue.role, this::getProjectRoles)
        accessTuple("Users that have the given permission in some projects",
                "with" to QValue.permission, this::getProjectRoles)
    }

    // Resolves the matching project roles to the users that hold them, directly or through groups and teams.
    private fun <V, W> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>, field2: Pair<String, ValuePattern<W>>,
                                   fn: (V, W) -> XdQuery<XdProjectRole>) =
        accessTuple(description, field1, field2, false, { toRelatedUsers() }, fn)

    /**
     * The one-field form of the helper above, used by the last three tuples.
     */
    private fun <V> accessTuple(description: String, field1: Pair<String, ValuePattern<V>>, fn: (V) -> XdQuery<XdProjectRole>) =
        accessTuple(description, field1, false, { toRelatedUsers() }, fn)
}
