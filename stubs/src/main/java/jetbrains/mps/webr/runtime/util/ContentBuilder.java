// Stand-in for the web runtime's ContentBuilder: the text that a piece of template code writes for a component.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public final class ContentBuilder {
  private ContentBuilder() {
  }

  /** The text the body writes; with [withScript], the script it writes follows. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> body, boolean withScript, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext(component);
    body.invoke(builderContext);
    return withScript ? builderContext + builderContext.getContentBlock(TemplateComponent.JAVASCRIPT_CONTENT) : builderContext.toString();
  }
}
