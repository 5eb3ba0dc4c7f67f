/*
 * Declares the three SAML migrations as Spring beans, each built with its no-argument constructor
 * and given a user management migration as its previousMigration. Spring fills each method
 * parameter with the matching bean from the context, so that bean must be defined for this
 * configuration to load.
 */
package jetbrains.jetpass.saml.impl.migration

import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.ClearJPAvatarAssociation
import jetbrains.jetpass.userManagement.persistence.migration.ReplaceGlobalTeamWithGroup
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SamlMigrationBeans {

    @Bean
    open fun renameSAMLPersistentClasses(clearJPAvatarAssociation: ClearJPAvatarAssociation): RenameSAMLPersistentClasses {
        // The JP-prefix entity type rename takes ClearJPAvatarAssociation as its previous
        // migration.
        return RenameSAMLPersistentClasses().apply { previousMigration = clearJPAvatarAssociation }
    }

    @Bean
    open fun setUpDefaultAttributeNames(addEndUserAgreement: AddEndUserAgreement): SetUpDefaultAttributeNames {
        return SetUpDefaultAttributeNames().apply { previousMigration = addEndUserAgreement }
    }

    @Bean
    open fun setUpDefaultGroupAttributeName(replaceGlobalTeamWithGroup: ReplaceGlobalTeamWithGroup): SetUpDefaultGroupAttributeName {
        return SetUpDefaultGroupAttributeName().apply { previousMigration = replaceGlobalTeamWithGroup }
    }
}
