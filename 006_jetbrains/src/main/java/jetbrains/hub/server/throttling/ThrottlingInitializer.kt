/*
 * Copies the configured login throttling values onto the shared LoginThrottlingConfiguration, then
 * pushes the result into the failed-login bucket map and the login rate limiter. Both are Spring
 * beans fetched by name the first time initialize touches them.
 */
package jetbrains.hub.server.throttling

import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.LoginThrottlingConfiguration
import jetbrains.jetpass.core.throttling.LeakyBucketMap
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.spring.bean

/** Sets login throttling as the configuration says; what it leaves out keeps its default. The login limiter follows it. */
class ThrottlingInitializer {
    private val loginThrottler by bean<RateLimiter<String>>("loginThrottler")
    private val usernamesFailedToLogin by bean<LeakyBucketMap<String>>("usernamesFailedToLogin")

    /**
     * Each value overrides only when it is set, so unset ones keep their defaults or the value
     * from an earlier call.
     */
    fun initialize(config: HubConfigurationParameters) = with(LoginThrottlingConfiguration) {
        config.loginThrottlingMaxOfTrackingKeys?.let { maxOfTrackingKeys = it }
        config.loginThrottlingMaxOfFailuresPerKey?.let { maxOfFailuresPerKey = it }
        config.loginThrottlingCooldownValuePerPeriod?.let { cooldownValuePerPeriod = it }
        config.loginThrottlingCooldownPeriodInSeconds?.let { cooldownPeriodInSeconds = it }
        config.isLoginThrottlingEnabled?.let { isEnabled = it }
        // The whitelist splits on newlines and commas and drops blank pieces. For example, "a,
        // b\n\n c" gives three entries.
        config.loginThrottlingWhiteList?.let { list -> whiteList = list.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }.map { LoginThrottlingConfiguration.Entry(it) } }
        usernamesFailedToLogin.bucketSize = maxOfFailuresPerKey
        // The delay per unit is the period in milliseconds divided by the units per period: 60 s
        // with 1 gives 60000 ms, and 60 s with 4 gives 15000. A value below 1 counts as 1, which
        // keeps the divisor above zero.
        usernamesFailedToLogin.cooldownDelay = cooldownPeriodInSeconds * 1000L / cooldownValuePerPeriod.coerceAtLeast(1)
        usernamesFailedToLogin.maxSize = maxOfTrackingKeys
        loginThrottler.isEnabled = isEnabled
    }
}
