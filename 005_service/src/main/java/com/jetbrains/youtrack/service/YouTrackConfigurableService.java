/*
 * Supplies YouTrack's session cookie name and, before the base configuration runs, records the
 * canonical path of web/WEB-INF/override-web.xml under the service home as an overridden property.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class YouTrackConfigurableService extends ConfigurableServiceBase {
  @NotNull
  @Override
  protected String getServiceCookieName() {
    return "YTJSESSIONID";
  }

  @Override
  protected void configure(@NotNull Properties overriddenProperties, @NotNull CommonContextProvider context) {
    File file = new File(getWebApp(context), "WEB-INF/override-web.xml");
    try {
      // The property is added before delegating to the base class, so it is already present in the
      // properties the base receives.
      overriddenProperties.put("overridden-web-xml-path", file.getCanonicalPath());
    } catch (IOException e) {
      // A failure to build the canonical path aborts configuration as an unchecked exception.
      throw new RuntimeException(e);
    }

    super.configure(overriddenProperties, context);
  }

  @NotNull
  private File getWebApp(@NotNull CommonContextProvider context) {
    return new File(context.getServiceHome(), "web");
  }
}
