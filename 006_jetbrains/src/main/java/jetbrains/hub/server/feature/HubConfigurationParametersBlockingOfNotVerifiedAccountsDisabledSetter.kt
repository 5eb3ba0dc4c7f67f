package jetbrains.hub.server.feature

import jetbrains.jetpass.pojo.api.settings.PublicSettingsImpl

/**
 * If it is true, users can login into Hub without verification of their emails.
 * Switch off blocking of login until user's email to be verified explicitly.
 */
class HubConfigurationParametersBlockingOfNotVerifiedAccountsDisabledSetter(val owner: HubConfigurationParametersBlockingOfNotVerifiedAccountsDisabled) : (Boolean) -> Unit {
  override fun invoke(disabled: Boolean) {
    // A false value does nothing, so it never turns verification back on once it is off.
    if (disabled) {
      // Runs as root so the public settings can be updated whatever the current principal is.
      owner.parameters.hubPrincipalManager.runAsRoot {
        val settings = owner.parameters.daoContainer.settingsDAO.publicSettings
        val settingsDAO = owner.parameters.daoContainer.settingsDAO

        // Sends a new settings object with only emailVerificationRequired set to false.
        settingsDAO.update(settings.id, PublicSettingsImpl().also { it.emailVerificationRequired = false })
      };
    }
  }
}
