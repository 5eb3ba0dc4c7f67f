/*
 * Base adapter that presents a static FeatureFlag as an API HubFeature. Id, key, name and
 * description come from the flag, while the on/off state comes from a stored XdHubFeature looked
 * up by the flag key. Features have no aliases.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

abstract class JetPassHubFeature(
  val flag: FeatureFlag,
  val container: JetPassDAOContainer
) : HubFeature {
  /**
   * Looked up once at construction and kept; null when no stored record matches the key.
   */
  val xd: XdHubFeature? = XdHubFeature.find(flag.key)

  override fun getId(): String {
    return flag.key
  }

  override fun getAliasIds(): List<String> {
    return emptyList()
  }

  override fun getAliases(): List<Alias> {
    return emptyList()
  }

  override fun getKey(): String {
    return flag.key
  }

  override fun getName(): String {
    return flag.name
  }

  override fun getDescription(): String? {
    return flag.description
  }

  override fun isRestartRequired(): Boolean {
    return flag.isRestartRequired
  }

  override fun isEnabled(): Boolean {
    return legacyTransactional {
      // A stored value wins; without a record the flag's default applies.
      xd?.enabled ?: flag.isEnabledByDefault
    }
  }

}
