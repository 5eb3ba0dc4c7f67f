/*
 * Turns two comma-separated key lists from the configuration into stored feature flags, creating
 * each missing feature, all in one transaction.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature

/** Stores the features the configuration switches on or off. */
class FeatureUpdater {
    fun update(config: HubFeatureFlagConfigurationParameters) = legacyTransactional {
        fun keys(value: String?) = value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        // Disabled keys are applied after enabled ones, so a key in both lists ends up disabled.
        // For example, " a, ,b" yields the keys a and b.
        keys(config.enabledFeatures).map { it to true }.plus(keys(config.disabledFeatures).map { it to false }).forEach { (key, enabled) ->
            (XdHubFeature.find(key) ?: XdHubFeature.new { this.key = key }).enabled = enabled
        }
    }
}
