/*
 * Base template for components that emit script. Rendering first includes
 * StaticJavascriptDependenciesTemplate for the runtime class name, then whatever the subclass or
 * caller supplies as the inheritor. Subclasses such as ComboboxScriptTemplate hook in by passing
 * their own body as the callback. The dependency include is always emitted before that body.
 * Instances are made through ComponentScriptBuilder.create() and finished with build(), which runs
 * init.
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentScriptTemplate extends BaseTemplate {
  protected ComponentScriptTemplate() {
    super();
  }
  protected void init(ComponentScriptTemplate.ComponentScriptBuilder builder) {
    super.init(builder);
  }
  private final void doRenderComponentScript(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // getClass() gives the runtime subclass, so the dependencies looked up are those of, for
    // example, ComboboxScriptTemplate, not this base class.
    BaseTemplate.include(StaticJavascriptDependenciesTemplate.<StaticJavascriptDependenciesTemplate>build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.<StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder>create().<StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder>templateClassName(this.getClass().getName())), builderContext);
    // The inheritor comes after the dependencies, so any script it emits can rely on them being
    // declared first.
    BaseTemplate.include(inheritor, builderContext);
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The body is handed to BaseTemplate.render as a callback rather than run directly, so the
    // base render decides when it runs.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderComponentScript(builderContext, callback);
      }
    });
  }
  /**
   * The builder's template is cast to this type, so it must come from a matching builder.
   */
  public static ComponentScriptTemplate build(BaseTemplate.Builder builder) {
    ComponentScriptTemplate template = (ComponentScriptTemplate)builder.template;
    template.init((ComponentScriptTemplate.ComponentScriptBuilder)builder);
    return template;
  }
  public static class ComponentScriptBuilder extends BaseTemplate.Builder {
    protected ComponentScriptBuilder(ComponentScriptTemplate template) {
      super(template);
    }
    public static ComponentScriptTemplate.ComponentScriptBuilder create() {
      return new ComponentScriptTemplate.ComponentScriptBuilder(new ComponentScriptTemplate());
    }
  }
}
