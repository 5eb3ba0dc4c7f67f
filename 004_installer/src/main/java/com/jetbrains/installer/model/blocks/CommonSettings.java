/*
 * Writes the wizard base URL from the servlet init parameters into the wizard-url property.
 */
package com.jetbrains.installer.model.blocks;

import java.util.Properties;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class CommonSettings implements DumpableBlock {

  @Autowired
  ServletContext servletContext;

  @Override
  public void dump(@NotNull Properties properties, @NotNull DumpContext dumpContext) {
    // Properties rejects null values, so this init parameter must be set.
    properties.put("wizard-url", servletContext.getInitParameter("jetbrains.bundle.wizard.base_url"));
  }
}
