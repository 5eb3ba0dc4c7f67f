/*
 * A log4j configure callback whose only customization is to supply YouTrackConfigurableService as
 * the service to configure.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.contract.callbacks.impl.log4j.ConfigureCallback;
import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;

import org.jetbrains.annotations.NotNull;

public class YouTrackConfigureCallback extends ConfigureCallback {

  @NotNull
  @Override
  protected ConfigurableServiceBase createConfigurableService() {
    return new YouTrackConfigurableService();
  }
}
