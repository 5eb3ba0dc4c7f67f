package jetbrains.hub.server.throttling

import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.LoginThrottlingConfiguration

/** Sets login throttling as the configuration says; what it leaves out keeps its default. */
class ThrottlingInitializer {
    fun initialize(config: HubConfigurationParameters) = with(LoginThrottlingConfiguration) {
        config.loginThrottlingMaxOfTrackingKeys?.let { maxOfTrackingKeys = it }
        config.loginThrottlingMaxOfFailuresPerKey?.let { maxOfFailuresPerKey = it }
        config.loginThrottlingCooldownValuePerPeriod?.let { cooldownValuePerPeriod = it }
        config.loginThrottlingCooldownPeriodInSeconds?.let { cooldownPeriodInSeconds = it }
        config.isLoginThrottlingEnabled?.let { isEnabled = it }
        config.loginThrottlingWhiteList?.let { list -> whiteList = list.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }.map { LoginThrottlingConfiguration.Entry(it) } }
    }
}
