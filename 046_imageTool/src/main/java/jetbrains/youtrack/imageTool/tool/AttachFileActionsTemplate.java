/*
 * Renders the markup for the file-attachment actions: three dialog templates are included in a
 * fixed order, then an inline script constructs an AttachActionsController. The constructor
 * receives an error message that is prerendered to a string. A caller gets a template through
 * AttachFileActionsBuilder.create() and sets permittedGroups and windowId on the builder. build
 * then runs init and returns the same template object the builder wraps. render passes the base
 * class a callback that writes this markup. permittedGroups goes to both the image attach dialog
 * and the generic attach dialog; windowId goes only to the image attach dialog.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachFileActionsTemplate extends BaseTemplate {

  private boolean appletOnly = false;
  /**
   * Set only through the builder and passed unchanged to two child templates during rendering.
   */
  private Iterable<Entity> permittedGroups;
  private String windowId;

  protected AttachFileActionsTemplate() {
  }

  protected void init(AttachFileActionsTemplate.AttachFileActionsBuilder builder) {
    super.init(builder);
  }

  private final void doRenderAttachFileActions(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // The image tool dialog takes no parameters, so a bare builder is enough; it is written before
    // the two attach dialogs.
    BaseTemplate.include(jetbrains.youtrack.imageTool.tool.ImageToolDialogTemplate.build(jetbrains.youtrack.imageTool.tool.ImageToolDialogTemplate.ImageToolDialogBuilder.create()), builderContext);
    builderContext.appendIndent();
    BaseTemplate.include(jetbrains.youtrack.imageTool.tool.ImageAttachAndEditDialogTemplate.build(jetbrains.youtrack.imageTool.tool.ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder.create().permittedGroups(permittedGroups).windowId(windowId)), builderContext);
    builderContext.appendNewLine();
    BaseTemplate.include(jetbrains.youtrack.imageTool.utils.AttachFileDialogTemplate.build(jetbrains.youtrack.imageTool.utils.AttachFileDialogTemplate.AttachFileDialogBuilder.create().permittedGroups(permittedGroups)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("new AttachActionsController(\"");
    // The error-message template is rendered to a standalone string, with its own class passed to
    // exludeDependencies. JsStringUtil.stringLiteral then escapes the result, so quotes or line
    // breaks in the localized HTML cannot close the surrounding double-quoted JavaScript string
    // early.
    builderContext.append(JsStringUtil.stringLiteral(jetbrains.youtrack.imageTool.tool.ErrorMessageOnAppletCallTemplate.build(jetbrains.youtrack.imageTool.tool.ErrorMessageOnAppletCallTemplate.ErrorMessageOnAppletCallBuilder.create()).exludeDependencies(jetbrains.youtrack.imageTool.tool.ErrorMessageOnAppletCallTemplate.class).renderToString()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base class calls the anonymous IRenderable to produce the body, and the outer callback
    // is passed to doRenderAttachFileActions as inheritor; the second argument the base supplies
    // is ignored.
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttachFileActionsTemplate.this.doRenderAttachFileActions(builderContext, callback);
      }
    });
  }

  public static AttachFileActionsTemplate build(Builder builder) {
    // The cast requires a builder made by AttachFileActionsBuilder.create(); a builder wrapping
    // any other template type throws ClassCastException.
    AttachFileActionsTemplate template = ((AttachFileActionsTemplate)builder.template);
    template.init(((AttachFileActionsBuilder)builder));
    return template;
  }

  public static class AttachFileActionsBuilder extends Builder {

    protected AttachFileActionsBuilder(AttachFileActionsTemplate template) {
      super(template);
    }

    /**
     * Each setter writes straight into the wrapped template and returns the builder for chaining,
     * so calls made after build still change the already-built instance.
     */
    public AttachFileActionsTemplate.AttachFileActionsBuilder appletOnly(boolean value) {
      ((AttachFileActionsTemplate)this.template).appletOnly = value;
      return this;
    }

    public AttachFileActionsTemplate.AttachFileActionsBuilder permittedGroups(Iterable<Entity> value) {
      ((AttachFileActionsTemplate)this.template).permittedGroups = value;
      return this;
    }

    public AttachFileActionsTemplate.AttachFileActionsBuilder windowId(String value) {
      ((AttachFileActionsTemplate)this.template).windowId = value;
      return this;
    }

    public static AttachFileActionsTemplate.AttachFileActionsBuilder create() {
      // Every create() makes a fresh template, so one builder always belongs to exactly one
      // template.
      return new AttachFileActionsTemplate.AttachFileActionsBuilder(new AttachFileActionsTemplate());
    }
  }
}
