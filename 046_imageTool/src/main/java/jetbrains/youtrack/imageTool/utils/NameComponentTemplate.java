/*
 * Adds a name field to IdComponentTemplate and, when rendered, includes static JavaScript and CSS
 * dependency templates keyed by the runtime class name before rendering its inheritor. Subclasses
 * such as InputComponentTemplate pass their own markup as that inheritor, so dependencies always
 * precede the component's output. The builder's name() must be called before build(), because init
 * copies the name into the id at that point.
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NameComponentTemplate extends IdComponentTemplate {

  public String name;

  protected NameComponentTemplate() {
  }

  protected void init(NameComponentBuilder builder) {
    // Reads the name already stored on the template and sets it as the id before the parent init
    // runs; setting the name after build() leaves the id unchanged.
    builder.id(name);
    super.init(builder);
  }

  private final void doRenderNameComponent(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    {
      // getClass() gives the runtime subclass, so each concrete component registers dependencies
      // under its own class name.
      BaseTemplate.include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass()
        .getName())), builderContext);
      BaseTemplate.include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass()
        .getName())), builderContext);
      // Subclass markup, or the caller's callback, goes after both dependency includes.
      BaseTemplate.include(inheritor, builderContext);
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // Passes its own rendering as the callback to IdComponentTemplate.render, keeping the same
    // nesting pattern as the subclasses.
    super.render(builderContext, new IRenderable() {

      @Override
      public void render(final TemplateBuilderContext builderContext, final IRenderable __ignore) {
        doRenderNameComponent(builderContext, callback);
      }
    });
  }

  public static NameComponentTemplate build(BaseTemplate.Builder builder) {
    NameComponentTemplate template = (NameComponentTemplate)builder.template;
    template.init((NameComponentBuilder)builder);
    return template;
  }

  public static class NameComponentBuilder extends IdComponentTemplate.IdComponentBuilder {

    protected NameComponentBuilder(NameComponentTemplate template) {
      super(template);
    }

    public NameComponentBuilder name(String value) {
      ((NameComponentTemplate)template).name = value;
      return this;
    }

    public static NameComponentBuilder create() {
      return new NameComponentBuilder(new NameComponentTemplate());
    }
  }
}
