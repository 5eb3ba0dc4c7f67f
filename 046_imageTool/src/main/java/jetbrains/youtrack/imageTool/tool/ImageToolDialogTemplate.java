/*
 * Renders the image tool dialog container. It holds a close-button div and a body with a localized
 * loading indicator and a yt-image-tool-mps-wrapper element whose config attribute is
 * $root.imageToolWrapperConfig. A DOM-ready script follows that constructs ImageToolDlg and
 * registers a close handler only while the global imageToolDialog is falsy. The template has no
 * parameters; its builder only creates it.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageToolDialogTemplate extends BaseTemplate {

  protected ImageToolDialogTemplate() {
  }

  protected void init(ImageToolDialogTemplate.ImageToolDialogBuilder builder) {
    super.init(builder);
  }

  private final void doRenderImageToolDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The id and classes are constants, so every render of this template produces the same element
    // id.
    builderContext.append("<div id=\"imageToolDialog\" class=\"jt-dialog image-tool-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This empty div is the target of the delegated click handler registered in the script below.
    builderContext.append("<div class=\"image-tool-close\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" id=\"imageToolBody\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The progress-icon span and the localized Loading text are written into the same loader div.
    builderContext.append("<div class=\"image-tool-loader\"><span class=\"progress-icon\"></span>");
    (((Localizer) ServiceLocator.getBean("localizer"))).localizedMsgForStatelessTemplateContent("ImageToolDialog.Loading", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The custom element is emitted as literal self-closing markup, and its config attribute is
    // the unquoted expression $root.imageToolWrapperConfig.
    builderContext.append("<yt-image-tool-mps-wrapper config=\"$root.imageToolWrapperConfig\"/>");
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
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // jQuery's $(function) runs the body once the DOM is ready, after the container above has been
    // parsed.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // While imageToolDialog is truthy, neither the constructor nor the handler registration runs,
    // so rendering this template again does not add a second click handler.
    builderContext.append("if (!imageToolDialog) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new ImageToolDlg();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The handler is delegated from document, so it also fires for .image-tool-close elements
    // inserted later. The selector string is built as '.' plus the class name, giving
    // ".image-tool-close".
    builderContext.append("$(document).on('click', '.' + \"image-tool-close\", function (evt) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Closes through the global imageToolDialog, which must exist by the time the close element is
    // clicked.
    builderContext.append("imageToolDialog.close();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    // The second appendNewLine leaves an empty line in the generated script before the closing
    // brace of the ready function.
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
    // The base class calls the anonymous IRenderable, which writes the dialog; the outer callback
    // is passed as inheritor.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        ImageToolDialogTemplate.this.doRenderImageToolDialog(builderContext, callback);
      }
    });
  }

  public static ImageToolDialogTemplate build(Builder builder) {
    // The cast requires a builder made by ImageToolDialogBuilder.create(); any other builder type
    // throws ClassCastException.
    ImageToolDialogTemplate template = ((ImageToolDialogTemplate)builder.template);
    template.init(((ImageToolDialogBuilder)builder));
    return template;
  }

  public static class ImageToolDialogBuilder extends Builder {

    protected ImageToolDialogBuilder(ImageToolDialogTemplate template) {
      super(template);
    }

    public static ImageToolDialogTemplate.ImageToolDialogBuilder create() {
      return new ImageToolDialogTemplate.ImageToolDialogBuilder(new ImageToolDialogTemplate());
    }
  }
}
