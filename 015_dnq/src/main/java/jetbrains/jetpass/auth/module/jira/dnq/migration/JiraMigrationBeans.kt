/*
 * Registers the Jira login migration as a Spring bean and runs it after the injected order3
 * migration by assigning previous.
 */
package jetbrains.jetpass.auth.module.jira.dnq.migration

import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class JiraMigrationBeans {

    @Bean
    open fun jiraLoginMigration(
        order3: OrderMigration
    ): JiraLogin = JiraLogin().apply { previous = order3 }
}
