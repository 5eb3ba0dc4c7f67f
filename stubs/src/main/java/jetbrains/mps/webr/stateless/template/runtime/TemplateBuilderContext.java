// Stand-in for the web runtime's TemplateBuilderContext: the text that a stateless template writes.
package jetbrains.mps.webr.stateless.template.runtime;

import webr.framework.textBuilder.TBuilderContext;

public class TemplateBuilderContext extends TBuilderContext {
  public TemplateBuilderContext() {
    super(null);
  }
}
