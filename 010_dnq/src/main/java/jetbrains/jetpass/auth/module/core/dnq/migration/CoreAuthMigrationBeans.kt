/*
 * Spring configuration that creates three migration beans and links each one to the migration that
 * must run before it. Spring injects the predecessor by its type, and each factory method stores
 * it in previousMigration before returning the new migration.
 */
package jetbrains.jetpass.auth.module.core.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.ValidateDefaultRoleServiceKeyIndex
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class CoreAuthMigrationBeans {
    /**
     * Each bean names its predecessor through previousMigration, which fixes the order
     * migrations run in; the parameter type selects which migration must come first.
     */
    @Bean
    open fun addThrottlingSettings3(validateDefaultRoleServiceKeyIndex: ValidateDefaultRoleServiceKeyIndex): AddThrottlingSettings3 {
        return AddThrottlingSettings3().apply {
            previousMigration = validateDefaultRoleServiceKeyIndex
        }
    }

    @Bean
    open fun moveReCaptchaSetting(addEndUserAgreement: AddEndUserAgreement): MoveReCaptchaSetting {
        return MoveReCaptchaSetting().apply {
            previousMigration = addEndUserAgreement
        }
    }

    /**
     * This bean has the same predecessor as moveReCaptchaSetting, so the code here sets no order
     * between these two migrations.
     */
    @Bean
    open fun enableSupportsTwoFactorAuthentication(addEndUserAgreement: AddEndUserAgreement): EnableSupportsTwoFactorAuthentication {
        return EnableSupportsTwoFactorAuthentication().apply {
            previousMigration = addEndUserAgreement
        }
    }
}
