package jetbrains.hub.server.feature

/**
 * Admin email address, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminEmailSetter(val owner: HubConfigurationParametersAdminEmail) : (String) -> Unit {
  /**
   * Overwrites the admin email on the shared JetPass admin settings; the last value applied wins.
   */
  override fun invoke(value: String) {
    owner.parameters.jetPass.admin.email = value;
  }
}
