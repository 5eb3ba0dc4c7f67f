package jetbrains.hub.server.feature

/**
 * Admin name, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminNameSetter(val owner: HubConfigurationParametersAdminName) : (String) -> Unit {
  /**
   * Overwrites the admin name on the shared JetPass admin settings.
   */
  override fun invoke(value: String) {
    owner.parameters.jetPass.admin.name = value;
  }
}
