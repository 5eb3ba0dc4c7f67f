/*
 * Declares the Spring beans for login throttling. A leaky-bucket map keyed by username and a
 * concurrent set of blacklisted IPs are each a single shared bean. Both are injected into a login
 * rate limiter, which is created in the "local" scope.
 */
package jetbrains.jetpass.dao.dnq.throttling

import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.core.throttling.LeakyBucketMap
import jetbrains.jetpass.core.throttling.RateLimiter

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

@Configuration
open class ThrottlingBeans {
    @Bean
    open fun usernamesFailedToLogin() : LeakyBucketMap<String> = LeakyBucketMap()

    @Bean
    open fun blackListedIPs() : ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    @Bean
    @Scope("local")
    open fun loginThrottler(usernamesFailedToLogin: LeakyBucketMap<String>, blackListedIPs: Set<String>)
            : RateLimiter<String> = RateLimiter(false, usernamesFailedToLogin, blackListedIPs)
}
