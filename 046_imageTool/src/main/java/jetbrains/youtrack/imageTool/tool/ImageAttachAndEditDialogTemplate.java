/*
 * Renders the attach-and-edit dialog, followed by two scripts. The dialog has a drop zone with a
 * maximum-file-size note and a panel with an Esc hint. The first script loads the attachment input
 * code from a static resource. The second, once the DOM is ready, constructs
 * ImageAttachAndEditDialog with the escaped window id. Both fields are public and are filled
 * through the builder before build. Every increaseIndent is matched by a decreaseIndent before the
 * closing tag of the same element, so the output indentation ends where it started.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.charisma.commonUI.StaticResource;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ImageAttachAndEditDialogTemplate extends BaseTemplate {

  public Iterable<Entity> permittedGroups;
  /**
   * Written into the inline script as an escaped JavaScript string literal.
   */
  public String windowId;

  protected ImageAttachAndEditDialogTemplate() {
  }

  protected void init(ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder builder) {
    super.init(builder);
  }

  private final void doRenderImageAttachAndEditDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The element id is a constant and does not depend on windowId.
    builderContext.append("<div id=\"imageAttachAndEditDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileForm\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty drop-zone element; nothing is rendered inside it here.
    builderContext.append("<div class=\"yt-attach-input-dropzone\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    // Long.getLong reads the jetbrains.webr.maxUploadFileSize system property and falls back to 10
    // * 1024 * 1024 = 10485760 bytes when it is unset or not a valid long. The formatted size is
    // appended to the localized label, which is fetched as a String by localizedMsg rather than
    // written into the context.
    builderContext.append(new StringBuilder((((Localizer) ServiceLocator.getBean("localizer"))).localizedMsg("ImageAttachAndEditDialog.Maximum_file_size", new Object[0])).append(MaintenanceUtil.formatFileSizeNoParenthesis(Long.getLong("jetbrains.webr.maxUploadFileSize", 10 * 1024 * 1024))).toString());
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The three closing divs that follow end the fieldset pair, attachFileForm and the first
    // jt-panel-content, in reverse order of opening, each after a decreaseIndent.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A second content panel, right-aligned by an inline style, that holds only the Esc hint.
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForStatelessTemplateContent("ImageAttachAndEditDialog.Press_Esc_to_exit", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script src=\"");
    // The URL comes from the StaticResource bean "attachment_input_ui" and is HTML-escaped for the
    // src attribute. This external script tag is emitted before the inline script below.
    builderContext.append(HtmlStringUtil.html((((StaticResource) ServiceLocator.getBean("attachment_input_ui")).getURL())));
    builderContext.append("\"></script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // jQuery's $(function) defers the constructor until the DOM is ready, so the dialog div
    // written above already exists when it runs.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new ImageAttachAndEditDialog(\"");
    // JsStringUtil.stringLiteral escapes windowId so that it stays inside the surrounding double
    // quotes.
    builderContext.append(JsStringUtil.stringLiteral(windowId));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        ImageAttachAndEditDialogTemplate.this.doRenderImageAttachAndEditDialog(builderContext, callback);
      }
    });
  }

  public static ImageAttachAndEditDialogTemplate build(Builder builder) {
    // The cast requires a builder made by ImageAttachAndEditDialogBuilder.create(); any other
    // builder type throws ClassCastException.
    ImageAttachAndEditDialogTemplate template = ((ImageAttachAndEditDialogTemplate)builder.template);
    template.init(((ImageAttachAndEditDialogBuilder)builder));
    return template;
  }

  public static class ImageAttachAndEditDialogBuilder extends Builder {

    protected ImageAttachAndEditDialogBuilder(ImageAttachAndEditDialogTemplate template) {
      super(template);
    }

    /**
     * Like windowId below, this stores the value directly in the wrapped template's public field
     * and returns the builder for chaining.
     */
    public ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder permittedGroups(Iterable<Entity> value) {
      ((ImageAttachAndEditDialogTemplate)this.template).permittedGroups = value;
      return this;
    }

    public ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder windowId(String value) {
      ((ImageAttachAndEditDialogTemplate)this.template).windowId = value;
      return this;
    }

    public static ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder create() {
      return new ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder(new ImageAttachAndEditDialogTemplate());
    }
  }
}
