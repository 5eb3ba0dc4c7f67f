/*
 * Gives each block's dump access to shared collaborators: the backend configuration, the default
 * upgrade license key info, the servlet context and the upgrade mode flag.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.installer.model.WizardBackendConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DumpContext {

  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Resource(name = "defaultUpgradeLicenseKeyInfo")
  LicenseKeyInfo defaultUpgradeLicenseKeyInfo;

  /**
   * A shared AtomicBoolean bean that is read on each isUpgrade call, so a change made through any
   * holder is seen at once.
   */
  @Resource(name = "upgradeMode")
  private AtomicBoolean upgradeMode;

  @Autowired
  ServletContext servletContext;

  public WizardBackendConfig getWizardBackendConfig() {
    return wizardBackendConfig;
  }

  public LicenseKeyInfo getDefaultUpgradeLicenseKeyInfo() {
    return defaultUpgradeLicenseKeyInfo;
  }

  public boolean isUpgrade() {
    return upgradeMode.get();
  }

  public ServletContext getServletContext() {
    return servletContext;
  }
}
