// Stand-in for the web runtime's TemplateEventHandler: what a template component does on one of its events.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class TemplateEventHandler {
  private final String eventPath;

  protected TemplateEventHandler(String eventPath) {
    this.eventPath = eventPath;
  }

  public String getEventPath() {
    return eventPath;
  }

  public abstract void handle();
}
