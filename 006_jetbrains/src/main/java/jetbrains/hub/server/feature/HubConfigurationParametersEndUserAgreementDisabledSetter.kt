package jetbrains.hub.server.feature

import jetbrains.jetpass.pojo.api.settings.EndUserAgreementImpl
import jetbrains.jetpass.pojo.api.settings.PublicSettingsImpl

/**
 * If it is true, the end user agreement in the public settings is disabled.
 */
class HubConfigurationParametersEndUserAgreementDisabledSetter(val owner: HubConfigurationParametersEndUserAgreementDisabled) : (Boolean) -> Unit {

  // let 'endUserAgreementDisabled' = True --> If previous version have end user agreement --> disable it
  // let 'endUserAgreementDisabled' = False --> if previous version didn't have end user agreement ==> do nothing
  override fun invoke(disabled: Boolean) {
    // A false value does nothing, so an agreement that is already off stays off.
    if (disabled) {
      // Runs as root so the public settings can be updated whatever the current principal is.
      owner.parameters.hubPrincipalManager.runAsRoot {
        val settings = owner.parameters.daoContainer.settingsDAO.publicSettings
        val settingsDAO = owner.parameters.daoContainer.settingsDAO

        // Sends a new settings object whose only content is an end user agreement with enabled set
        // to false.
        settingsDAO.update(settings.id, PublicSettingsImpl().also { it.endUserAgreement = EndUserAgreementImpl().also { it.enabled = false } })
      };
    }
  }
}
