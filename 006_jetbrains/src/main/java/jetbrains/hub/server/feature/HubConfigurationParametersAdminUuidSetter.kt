package jetbrains.hub.server.feature

/**
 * Admin UUID, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminUuidSetter(val owner: HubConfigurationParametersAdminUuid) : (String) -> Unit {
  /**
   * Stores the value as given, with no UUID format check in this setter.
   */
  override fun invoke(value: String) {
    owner.parameters.jetPass.admin.uuid = value;
  }
}
