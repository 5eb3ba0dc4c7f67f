package jetbrains.jetpass.oauth2.server

import jetbrains.jetpass.core.store.OneTimeStore
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * One store for the whole context, so a code given by one request can be traded by a later one.
 */
@Configuration
open class OAuth2ServerBeans {
    /** The codes the authorization endpoint gave, until a client trades them. */
    @Bean
    open fun authorizationCodeStore(): OneTimeStore<AuthorizationCode> = OneTimeStore()
}
