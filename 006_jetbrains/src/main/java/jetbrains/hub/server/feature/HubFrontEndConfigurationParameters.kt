/*
 * Declares the front-end feature switches as nullable Boolean properties on a
 * ConfigurationParameters subclass, each bound through a booleanParameter delegate to a label and
 * one or more lookup keys. Values are read through the InitialContext and ServletContext handed to
 * the superclass. Most switches are passive reads, but the update-check switch also pushes its
 * value into the JetPass main application bean. No other shared state ties the flags together.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter

import webr.framework.controller.WebLocalScope

/**
 * Both arguments may be null: the servlet context is taken from the current web scope only when a
 * container is present, so instances built outside a request still construct.
 */
class HubFrontEndConfigurationParameters(
  ic: InitialContext? = ConfigurationParameters.createDefaultContext(),
  context: ServletContext? = WebLocalScope.getNullableContainer()?.context
) : ConfigurationParameters(ic, context) {

  /**
   * Resolved through a Spring delegate and used only by the update-check switch's apply block.
   */
  private val jetPass by SpringUtils.bean<JetPassMainAppImpl>()

  /**
   * Typed Boolean? so callers must handle the unset case; this switch and several others list a
   * hub-named key beside a jetpass-named one.
   */
  val isServicesMenuHidden: Boolean? by booleanParameter("Hide Services Menu") {
    key("jetbrains.hub.services.hide")
    key("jetbrains.jetpass.services.hide")
  }

  val isJabberConfigHidden: Boolean? by booleanParameter("Hide Jabber Configuration") {
    key("jetbrains.hub.jabber.settings.hide")
    key("jetbrains.jetpass.jabber.settings.hide")
  }

  val isVCSUsernamesHidden: Boolean? by booleanParameter("Hide VCS Usernames") {
    key("jetbrains.hub.user.vcsusernames.hide")
    key("jetbrains.jetpass.user.vcsusernames.hide")
  }

  val isSSHPublicKeysHidden: Boolean? by booleanParameter("Hide SSH Public Keys") {
    key("jetbrains.hub.user.sshpublickeys.hide")
  }

  val showGroupsAsList: Boolean? by booleanParameter("Show Groups as List") {
    key("jetbrains.hub.groups.list")
    key("jetbrains.jetpass.groups.list")
  }

  val isJBAModuleHidden: Boolean? by booleanParameter("Hide JetBrains Account auth module from list of modules") {
    key("jetbrains.hub.jba.hide")
    key("jetbrains.jetpass.jba.hide")
  }

  val isAddLicenseButtonHidden: Boolean? by booleanParameter("Hide Add License button from /licenses page") {
    key("jetbrains.hub.add.license.hide")
    key("jetbrains.jetpass.add.license.hide")
  }

  val disableChecksForUpdates: Boolean? by booleanParameter("Disable checks for updates") {
    key("jetbrains.hub.check.for.update.disable")
    key("jetbrains.jetpass.check.for.update.disable")
    // Copies the resolved value onto the JetPass bean, so reading this switch also changes that
    // bean's update-check state.
    apply { jetPass.updateCheckDisabled = it }
  }

  val isHostedInstance: Boolean? by booleanParameter("Is it a cloud/hosted instance?") {
    // Unlike the other switches, this key comes from a JetPassMainApp constant and passes two
    // extra false arguments.
    key(JetPassMainApp.IS_JETPASS_HOSTED, false, false)
  }

  val allowCreateOnlyOneGitHubAuthModuleFromUI: Boolean? by booleanParameter("Allow create only one GitHub auth module from UI") {
    key("jetbrains.hub.github.single")
  }

  val isAnonymousStatisticIsGathered: Boolean? by booleanParameter("Enable anonymous feature usage statistics gathering") {
    key("jetbrains.hub.statistics.upload")
  }

  val enableTeamCityInProjectWizard: Boolean? by booleanParameter("Enable TeamCity in Project Wizard") {
    key("jetbrains.hub.project.wizard.teamcity.enabled")
  }

  val isClientCertificateModuleHidden: Boolean? by booleanParameter("Hide Client Certificate auth module from list of modules") {
    key("jetbrains.hub.auth.client.certificate.hide")
  }

  val isUserLocaleSelectorHidden: Boolean? by booleanParameter("Hub per-user locale selector on the user profile page") {
    key("jetbrains.hub.user.profile.locale.hide")
  }
}
