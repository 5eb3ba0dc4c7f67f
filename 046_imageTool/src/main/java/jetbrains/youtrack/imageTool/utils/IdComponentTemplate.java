/*
 * Template that only carries an id string, set through its builder. Its own rendering adds no
 * markup: it passes output to the inheritor supplied by a subclass or caller. That content is
 * wrapped by BaseTemplate.render through the callback pattern. Instances come from
 * IdComponentBuilder.create() and are finished by build().
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdComponentTemplate extends BaseTemplate {
  /**
   * Set only through the builder's id method; nothing in this class reads it.
   */
  public String id;
  protected IdComponentTemplate() {
    super();
  }
  protected void init(IdComponentTemplate.IdComponentBuilder builder) {
    super.init(builder);
  }
  private final void doRenderIdComponent(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // The only output is the inheritor's content, so a null inheritor leaves this template
    // rendering nothing of its own.
    BaseTemplate.include(inheritor, builderContext);
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderIdComponent(builderContext, callback);
      }
    });
  }
  /**
   * Fails with ClassCastException unless given an IdComponentBuilder whose template is an
   * IdComponentTemplate.
   */
  public static IdComponentTemplate build(BaseTemplate.Builder builder) {
    IdComponentTemplate template = (IdComponentTemplate)builder.template;
    template.init((IdComponentTemplate.IdComponentBuilder)builder);
    return template;
  }
  public static class IdComponentBuilder extends BaseTemplate.Builder {
    protected IdComponentBuilder(IdComponentTemplate template) {
      super(template);
    }
    public IdComponentTemplate.IdComponentBuilder id(String value) {
      ((IdComponentTemplate)this.template).id = value;
      return this;
    }
    public static IdComponentTemplate.IdComponentBuilder create() {
      return new IdComponentTemplate.IdComponentBuilder(new IdComponentTemplate());
    }
  }
}
