/*
 * Builds ImageToolDialog_HtmlTemplateComponent instances, either standalone under the
 * "ImageToolDialog" template name or with a given parent, name and parameter map.
 */
package jetbrains.youtrack.imageTool.stateful;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ImageToolDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ImageToolDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ImageToolDialog_HtmlTemplateComponent(parent, name, params);
  }
}
