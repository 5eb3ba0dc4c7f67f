// Stand-in for the web runtime's TemplateComponent: the base of the generated stateful template components. A
// component renders its template, keeps its state between requests of one browser window, runs the handlers of
// the events the browser sends it, and collects the scripts (command responses) the browser runs in answer.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  public static final String JAVASCRIPT_CONTENT = "__JAVASCRIPT_CONTENT__";

  private final TemplateComponent parent;
  private final String templateName;
  private final Map<String, Object> templateParameters;
  private final Map<String, TemplateEventHandler> eventHandlers = new HashMap<String, TemplateEventHandler>();
  private final List<String> commandResponses = new ArrayList<String>();
  private boolean eventHandlersReady;

  protected TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.parent = parent;
    this.templateName = templateName;
    this.templateParameters = templateParameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(templateParameters);
  }

  protected TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName) {
    this(controller, parent, templateName, null);
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  protected abstract void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext);

  protected void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.put(handler.getEventPath(), handler);
  }

  /** The path the browser names the component's event by: the path of the component, then the event. */
  public String getEventPath(String event) {
    return getPath() + "/" + event;
  }

  private String getPath() {
    return parent == null ? templateName : parent.getPath() + "." + templateName;
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  public void addCommandResponse(String response) {
    synchronized (commandResponses) {
      commandResponses.add(response);
    }
  }

  /** The command responses collected so far, which the component then forgets. */
  public List<String> takeCommandResponses() {
    synchronized (commandResponses) {
      List<String> taken = new ArrayList<String>(commandResponses);
      commandResponses.clear();
      return taken;
    }
  }

  /** The component's markup, then its script. */
  public String render() {
    onEnter();
    TBuilderContext builderContext = new TBuilderContext(this);
    renderTemplate(templateParameters, builderContext);
    String script = builderContext.getContentBlock(JAVASCRIPT_CONTENT);
    return script.isEmpty() ? builderContext.toString() : builderContext + "<script type=\"text/javascript\">\n" + script + "</script>\n";
  }

  /** Runs the handler of the event; false when the component has none. */
  public boolean handleEvent(String eventPath) {
    synchronized (eventHandlers) {
      if (!eventHandlersReady) {
        initEventHandlers();
        eventHandlersReady = true;
      }
    }
    TemplateEventHandler handler = eventHandlers.get(eventPath);
    if (handler == null) {
      return false;
    }
    handler.handle();
    return true;
  }
}
