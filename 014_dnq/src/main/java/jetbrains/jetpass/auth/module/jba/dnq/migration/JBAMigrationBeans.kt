/*
 * Registers the JetBrains Account migrations as Spring beans and links each one to the migration
 * it must follow. Spring injects the predecessor bean by type, and each apply block stores it on
 * the new migration, so these links set the run order.
 */
package jetbrains.jetpass.auth.module.jba.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.RemoveEventsAboutDeletedEntityTypes

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class JBAMigrationBeans {

    /**
     * JBALogin takes its predecessor through previous, while the other migrations here use
     * previousMigration.
     */
    @Bean
    open fun jbaLogin(order2: OrderMigration) = JBALogin().apply { this.previous = order2 }

    @Bean
    open fun setJBAChangePasswordUri(order5: OrderMigration) =
            SetJBAChangePasswordUri().apply { previousMigration = order5 }

    /**
     * This migration and the next two all follow RemoveEventsAboutDeletedEntityTypes, and nothing
     * here orders them among themselves.
     */
    @Bean
    open fun replaceJBAFirstLastNameWithFullName(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) =
            ReplaceJBAFirstLastNameWithFullName().apply { previousMigration = removeEventsAboutDeletedEntityTypes }

    @Bean
    open fun changeJBAChangePasswordUri(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) =
            ChangeJBAChangePasswordUri().apply { previousMigration = removeEventsAboutDeletedEntityTypes }

    @Bean
    open fun fixJetBrainsAccountURL(removeEventsAboutDeletedEntityTypes: RemoveEventsAboutDeletedEntityTypes) =
            FixJetBrainsAccountURL().apply { previousMigration = removeEventsAboutDeletedEntityTypes }
}
