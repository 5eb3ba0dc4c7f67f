/*
 * Registers, once at construction, the named filters a query can apply to user details. Each
 * registration pairs a field name, the kind of value it takes and a description with a lambda that
 * turns the parsed value into a database query. The email and jabber filters search contact
 * entities and then map to the details those contacts link to. The originService and authLogin
 * filters query a single details subtype directly. Each queryHas variant matches details where
 * that field is set at all.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class UserDetailsFieldExecutorBundle: XdFieldExecutorBundle<XdBaseUserDetails>(XdBaseUserDetails) {
    init {
        identityFields.addAll(listOf("id"))

        queryUUID(XdBaseUserDetails, "User detail")

        query("authMethod", QValue.authModule, "User details associated with the given auth module") {
            query(entityType.all(), eq(XdBaseUserDetails::authSetting, it))
        }

        query("user", QValue.user, "User details of the given user") {
            // Any value that is not a user gives an empty result rather than an error.
            if (it is XdUser)
                it.details
            else
                emptyQuery(entityType)
        }

        // Union of the details bound to every auth module whose type matches, ignoring case
        query("type", QValue.authModuleType, "User details of auth modules of the given type") { type ->
            XdAuthModule.all().asSequence().filter { it.type.equals(type, ignoreCase = true) }.fold(emptyQuery(entityType)) { acc, service ->
                union(acc, query(XdBaseUserDetails.all(), eq(XdBaseUserDetails::authSetting, service)))
            }
        }

        query("email", QValue.authEmail, "User details with the given email") {
            // The match uses the stored property name from getDBName, not the typed property
            // reference.
            val locator = eq(XdEmailContact::email.getDBName(XdEmailContact::class), it)
            // Requiring details to be non-null keeps contacts without an owner out of the result.
            // Because of this, the mapping never yields null.
            val base = query(XdEmailContact.all(), and(locator, ne(XdEmailContact::details, null)))
            // mapDistinct turns several contacts that share the same details, such as two matching
            // emails, into one result.
            base.mapDistinct(XdEmailContact::details)
        }

        queryHas("email", "User details with email") {
            // Any contact that has details counts, whatever its address.
            val base = query(XdEmailContact.all(), ne(XdEmailContact::details, null))
            base.mapDistinct(XdEmailContact::details)
        }

        query("jabber", QValue.jabber, "User details with the given jabber address") {
            val locator = eq(XdJabberContact::jabber.getDBName(XdJabberContact::class), it)
            val base = query(XdJabberContact.all(), and(locator, ne(XdJabberContact::details, null)))
            base.mapDistinct(XdJabberContact::details)
        }

        queryHas("jabber", "User details with jabber") {
            val base = query(XdJabberContact.all(), ne(XdJabberContact::details, null))
            base.mapDistinct(XdJabberContact::details)
        }

        query("originService", QValue.service, "User details that were imported from the given service") {
            // Only password details carry originService, so details of other kinds never match
            // this filter.
            query(XdPasswordUserDetails::class.java.entityType.all(), eq(XdPasswordUserDetails::originService, it))
        }

        queryHas("originService", "User details that were imported from some service") {
            query(XdPasswordUserDetails::class.java.entityType.all(), ne(XdPasswordUserDetails::originService, null))
        }

        query("authLogin", QValue.value, "User details with given Hub login") {
            // The match uses the stored property name, as the email filter does.
            query(XdLoginUserDetails::class.java.entityType.all(), eq(XdLoginUserDetails::login.getDBName(XdLoginUserDetails::class), it))
        }

        queryHas("authLogin", "Details with login") {
            // not(eq null) keeps login details whose login is present.
            query(XdLoginUserDetails::class.java.entityType.all(), not(eq(XdLoginUserDetails::login.getDBName(XdLoginUserDetails::class), null)))
        }
    }
}
