// Stand-in for the web framework's ControllerOperations: the parameters of the event the current request sends,
// converted to the type the handler takes.
package webr.framework.controller;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public final class ControllerOperations {
  private ControllerOperations() {
  }

  public static Object getEventParameter(String name, Class<?> type) {
    String value = BaseApplication.getRequest().getParameter(name);
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(value, type.getName());
  }
}
