package jetbrains.hub.server.feature

/**
 * Admin password, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminPasswordSetter(val owner: HubConfigurationParametersAdminPassword) : (String) -> Unit {
  /**
   * Stores the password as given, with no hashing or checks in this setter.
   */
  override fun invoke(value: String) {
    owner.parameters.jetPass.admin.password = value;
  }
}
