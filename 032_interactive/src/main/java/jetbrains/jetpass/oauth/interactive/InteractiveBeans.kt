package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The bean is a singleton, so a federated login's return finds the state its start put there.
 */
@Configuration
open class InteractiveBeans {
    /** The federated logins on their way through an outside provider. */
    @Bean
    open fun authStateStore(): OneTimeStore<State> = OneTimeStore()
}
