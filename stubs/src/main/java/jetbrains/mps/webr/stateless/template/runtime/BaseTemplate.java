// Stand-in for the web runtime's BaseTemplate: the base of the generated stateless templates. A template is made
// by its builder, which sets its fields; rendering writes the template's body (the callback each subclass passes
// up) into the builder context.
package jetbrains.mps.webr.stateless.template.runtime;

public abstract class BaseTemplate implements IRenderable {
  protected void init(Builder builder) {
  }

  public void render(TemplateBuilderContext builderContext, IRenderable callback) {
    include(callback, builderContext);
  }

  public String renderToString() {
    TemplateBuilderContext builderContext = new TemplateBuilderContext();
    render(builderContext, null);
    return builderContext.toString();
  }

  /**
   * The template without the static script and style links of the class; no template of the program lists
   * any (see StaticJavascriptDependenciesTemplate), so it renders as it is.
   */
  public BaseTemplate exludeDependencies(Class<?> templateClass) {
    return this;
  }

  public static void include(IRenderable renderable, TemplateBuilderContext builderContext) {
    if (renderable != null) {
      renderable.render(builderContext, null);
    }
  }

  public static class Builder {
    public final BaseTemplate template;

    protected Builder(BaseTemplate template) {
      this.template = template;
    }
  }
}
