// Stand-in for the web runtime's TemplateActionController: the template components of one browser window (a
// window id in the web session), each made once by the factory bean of its template, and their events.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpSession;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.controller.BaseApplication;

public class TemplateActionController {
  private static final String WINDOWS = TemplateActionController.class.getName();

  private final Map<String, TemplateComponent> components = new ConcurrentHashMap<String, TemplateComponent>();

  /** The controller of the window that sends the current request. */
  @SuppressWarnings("unchecked")
  public static TemplateActionController getController() {
    HttpSession session = BaseApplication.getRequest().getSession(true);
    Map<String, TemplateActionController> windows;
    synchronized (session) {
      windows = (Map<String, TemplateActionController>) session.getAttribute(WINDOWS);
      if (windows == null) {
        windows = new ConcurrentHashMap<String, TemplateActionController>();
        session.setAttribute(WINDOWS, windows);
      }
    }
    String windowId = BaseApplication.getCurrentWindowId();
    return windows.computeIfAbsent(windowId == null ? "" : windowId, id -> new TemplateActionController());
  }

  public TemplateComponent getComponent(String templateName) {
    return components.computeIfAbsent(templateName, name -> ((ITemplateFactory) ServiceLocator.getBean(name)).create());
  }

  /** Runs the handler of the event; false when no component of the window has one. */
  public boolean handleEvent(String eventPath) {
    for (TemplateComponent component : components.values()) {
      if (component.handleEvent(eventPath)) {
        return true;
      }
    }
    return false;
  }

  public List<String> takeCommandResponses() {
    List<String> responses = new ArrayList<String>();
    for (TemplateComponent component : components.values()) {
      responses.addAll(component.takeCommandResponses());
    }
    return responses;
  }
}
