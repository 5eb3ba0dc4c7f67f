/*
 * Renders a span telling the user the feature is unsupported. It writes two localized messages,
 * the second with the AddFile keystroke presentation filled in as {0}, followed by a localized
 * link to the documentation URL from the imageToolUtils bean. The template takes no parameters, so
 * its builder only creates it. AttachFileActionsTemplate renders it to a string and embeds it in
 * JavaScript.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ErrorMessageOnAppletCallTemplate extends BaseTemplate {

  protected ErrorMessageOnAppletCallTemplate() {
  }

  protected void init(ErrorMessageOnAppletCallTemplate.ErrorMessageOnAppletCallBuilder builder) {
    super.init(builder);
  }

  private final void doRenderErrorMessageOnAppletCall(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<span>");
    builderContext.appendNewLine();
    // Nested lines are indented one level deeper, and the matching decreaseIndent comes just
    // before the closing span tag.
    builderContext.increaseIndent();
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.This_functionality_is_not_supported_in_your_browser", builderContext, new Object[0]);
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.Please_attach_image_using_{0}_and_then_edit_it", builderContext, new Object[]{HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("AddFile").getPresentation())});
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The documentation URL is HTML-escaped so that a quote in it cannot end the href attribute.
    builderContext.append(HtmlStringUtil.html(((ImageToolUtils) ServiceLocator.getBean("imageToolUtils")).getLinkToDocumentation()));
    builderContext.append("\">");
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.Read_more", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base class calls the anonymous IRenderable, which writes the span; the outer callback is
    // passed as inheritor.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        ErrorMessageOnAppletCallTemplate.this.doRenderErrorMessageOnAppletCall(builderContext, callback);
      }
    });
  }

  public static ErrorMessageOnAppletCallTemplate build(Builder builder) {
    // The cast requires a builder made by ErrorMessageOnAppletCallBuilder.create(); any other
    // builder type throws ClassCastException.
    ErrorMessageOnAppletCallTemplate template = ((ErrorMessageOnAppletCallTemplate)builder.template);
    template.init(((ErrorMessageOnAppletCallBuilder)builder));
    return template;
  }

  public static class ErrorMessageOnAppletCallBuilder extends Builder {

    protected ErrorMessageOnAppletCallBuilder(ErrorMessageOnAppletCallTemplate template) {
      super(template);
    }

    public static ErrorMessageOnAppletCallTemplate.ErrorMessageOnAppletCallBuilder create() {
      return new ErrorMessageOnAppletCallTemplate.ErrorMessageOnAppletCallBuilder(new ErrorMessageOnAppletCallTemplate());
    }
  }
}
