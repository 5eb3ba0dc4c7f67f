/*
 * Reattaches each user credential record (a user details entity) to an auth module of the kind it
 * belongs to, and deletes the record when no such module exists. apply first maps each module
 * entity type name to one module of that type, then for every module asks filterUnmatchedDetails
 * for details linked to it whose subtype belongs to a different module kind. Those details are
 * processed in units through RefactoringUtil.doUnit. Each detail keeps only its first link of the
 * expected type from getAppropriateSettingsType, falls back to the mapped module, or is removed
 * with a warning.
 */
package jetbrains.hub.server.migration

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAUserDetails
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapUserDetails
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import mu.KLogging

class FixAuthModulesOfAuthUserDetails(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {

        // Keyed by entity type name; when several modules share a type, the one iterated last
        // overwrites the others and becomes the fallback.
        val fallbackAuthModule = mutableMapOf<String, XdAuthModule>()
        XdAuthModule.all().asSequence().forEach { fallbackAuthModule[it.entity.type] = it }

        // The modules are read into a list before the loop, so the loop runs over that list while
        // its body changes links and deletes details.
        XdAuthModule.all().toList().forEach { authModule ->
            RefactoringUtil.doUnit({ filterUnmatchedDetails(authModule).asSequence().asIterable() }, { detail ->
                val appropriateSettingsType = getAppropriateSettingsType(detail)
                // Copied to a list so links can be removed while iterating over it.
                val detailSettings = AssociationSemantics.getToMany(detail.entity, "authSetting").toList()
                var foundAppropriate = false
                detailSettings.forEach {
                    // Example: a password detail (expects the core module type) linked to [LDAP,
                    // core, core] keeps the first core link and loses the other two. A detail
                    // whose kind has no mapped type compares against null, so every link is
                    // removed.
                    if (foundAppropriate || it.type != appropriateSettingsType?.entityType) {
                        DirectedAssociationSemantics.removeToMany(detail.entity, "authSetting", it)
                    } else {
                        foundAppropriate = true
                    }
                }
                if (!foundAppropriate) {
                    // A null type finds no entry, so such a detail always ends up deleted.
                    val fallbackModule = fallbackAuthModule[appropriateSettingsType?.entityType]
                    if (fallbackModule != null) {
                        detail.authSetting = fallbackModule
                    } else {
                        logger.warn(
                            "Removing credentials " + detail.entity.type + " of user " +
                                    detail.user.login + " because appropriate auth module for them wasn't found"
                        )
                        // Deletes the credential record itself; the user login was read for the
                        // log message before this call.
                        detail.delete()
                    }
                }
            })
        }
    }

    /**
     * Module kinds outside the when get an empty query, so their linked details are never touched.
     */
    private fun filterUnmatchedDetails(module: XdAuthModule): XdQuery<XdBaseUserDetails> {
        val matchedType: XdUUIDObjectNaturalEntityType<out XdBaseUserDetails>? = when (module) {
            is XdCoreAuthModule -> XdPasswordUserDetails
            is XdGithubAuthModule -> XdGithubUserDetails
            is XdGoogleAuthModule -> XdGoogleUserDetails
            is XdJiraAuthModule -> XdJiraUserDetails
            is XdLdapAuthModule -> XdLdapUserDetails
            is XdJBAAuthModule -> XdJBAUserDetails
            is XdOpenIDAuthModule -> XdOpenIDUserDetails
            else -> null
        }

        // Details of every other subtype that are still linked to this module
        return if (matchedType != null) {
            // Throws if the store has no model metadata or no entry for the base details type.
            val entityMetaData = SpringStoreContainer.store.modelMetaData!!.getEntityMetaData(XdBaseUserDetails.entityType)
            // Copied into a mutable set so removing the module's own detail type leaves the
            // metadata's set unchanged; the remaining subtypes are unioned and then filtered to
            // those linked to this module.
            entityMetaData!!.subTypes.toMutableSet().apply {
                remove(matchedType.entityType)
            }.fold(emptyQuery(XdBaseUserDetails)) { query, type ->
                query.union(SpringStoreContainer.store.queryEngine.queryGetAll(type).asQuery(XdBaseUserDetails))
            }.query(XdBaseUserDetails::authSetting eq module)

        } else emptyQuery(XdBaseUserDetails)
    }

    /**
     * Inverse of the mapping in filterUnmatchedDetails; returns null for any detail subtype not
     * listed.
     */
    private fun getAppropriateSettingsType(details: XdBaseUserDetails): XdEntityType<XdAuthModule>? = when (details) {
        is XdPasswordUserDetails -> XdCoreAuthModule
        is XdGithubUserDetails -> XdGithubAuthModule
        is XdGoogleUserDetails -> XdGoogleAuthModule
        is XdOpenIDUserDetails -> XdOpenIDAuthModule
        is XdJiraUserDetails -> XdJiraAuthModule
        is XdLdapUserDetails -> XdLdapAuthModule
        is XdJBAUserDetails -> XdJBAAuthModule
        else -> null
    }

    companion object : KLogging()
}
