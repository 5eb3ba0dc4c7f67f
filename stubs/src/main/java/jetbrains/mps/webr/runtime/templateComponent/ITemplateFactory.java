// Stand-in for the web runtime's ITemplateFactory: makes the components of one template; the factory is the
// bean named by the template.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params);
}
