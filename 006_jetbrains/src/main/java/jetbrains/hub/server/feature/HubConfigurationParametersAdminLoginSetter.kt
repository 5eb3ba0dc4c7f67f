package jetbrains.hub.server.feature

/**
 * Admin login, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminLoginSetter(val owner: HubConfigurationParametersAdminLogin) : (String) -> Unit {
  /**
   * Overwrites the admin login on the shared JetPass admin settings.
   */
  override fun invoke(value: String) {
    owner.parameters.jetPass.admin.login = value;
  }
}
