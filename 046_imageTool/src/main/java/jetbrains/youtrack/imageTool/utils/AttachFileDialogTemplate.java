/*
 * Renders the attach-file dialog as HTML followed by an inline script. The markup holds a progress
 * area, a file list, a select button, an upload size note, a combobox for the group allowed to see
 * the attachment, and Attach and Cancel buttons. A template is made with
 * AttachFileDialogBuilder.create(), given permittedGroups and optionally isIE9, and finished with
 * build(). render then writes the markup through the TemplateBuilderContext. The isIE9 flag
 * chooses between a hidden file input in the markup and a multi-file input added by the script,
 * and it is also passed to the client-side AttachFileDialog constructor.
 */
package jetbrains.youtrack.imageTool.utils;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaData;
import jetbrains.charisma.smartui.panel.attachment.AttachmentUtils;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;

public class AttachFileDialogTemplate extends BaseTemplate {
  /**
   * Read at render time to fill the visibility combobox. Groups flagged allUsersGroup are filtered
   * out of it.
   */
  public Iterable<Entity> permittedGroups;
  /**
   * Defaults from the current request's user agent. It is true only for Internet Explorer whose
   * known version parses to 9 or lower, so "8.0" gives true and "10.0" gives false. The null check
   * skips parsing when the version is unknown, and the builder may override the result.
   */
  public boolean isIE9 = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && UserAgentUtil.getKnownBrowserVersion() != null && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) <= 9;

  protected AttachFileDialogTemplate() {
  }

  protected void init(AttachFileDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the markup top to bottom. The six increaseIndent calls are matched by six
   * decreaseIndent calls, so the nested divs close back at the starting indent.
   */
  private final void doRenderAttachFileDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The progress block starts with the sb-invisible class. The localized uploading text is
    // written straight into the context between the opening and closing tags.
    builderContext.append("<div id=\"attachFileProgress\" class=\"sb-invisible\"><span class=\"progress-icon\"></span>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Uploading", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileForm\" class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul id=\"selectedFiles\" class=\"yt-uploaded-file-list\"></ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"ring-btn\" id=\"selectAttachmentsBtn\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Select_Files", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // On IE9 or older, a single-file input is written into the form. Other browsers instead get a
    // multi-file input appended by the script below, and both inputs use the id attachFiles.
    if (isIE9) {
      builderContext.appendIndent();
      builderContext.append("<input type=\"file\" name=\"attachFiles\" id=\"attachFiles\" class=\"yt-attach-file-dialog__hidden-ie9-input\"/>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-add-filesize-limit sb-add-filesize-limit_attach-dialog\">");
    // The size description is HTML-escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(((AttachmentUtils) ServiceLocator.getBean("attachmentUtils")).getMaxUploadSizeDescription()));
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Includes a labeled combobox submitted as attachmentVisibleForGroup. Its model is built from
    // an empty UserGroup query and from permittedGroups without any all-users group, and it labels
    // each group by its name. The localized all-users name is shown as the empty value, so that
    // choice is not an entity in the list.
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create()
      .input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create()
        .model(new ComboDataModel(QueryOperations.<Entity>empty("UserGroup"), QueryOperations.<Entity>query(permittedGroups, "UserGroup", new UnaryNot(new PropertyEqual("allUsersGroup", true))), new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ug) {
            return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }).emptyValue(UserGroupImpl.getAllUsersGroupNameInLocale())).name("attachmentVisibleForGroup"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachFileDialog.Visible_for_Group")).lableOnTop(false).classes("yt-attach-file-dialog__permitted-group-fieldset")), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"yt-attach-file-dialog__buttons\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"");
    builderContext.append("yt-btn-submit ring-btn ring-btn_blue");
    builderContext.append("\">");
    // The Attach label is HTML-escaped and appended. The Cancel label below is written by the
    // localizer's template-content method instead.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Attach")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"");
    builderContext.append("yt-btn-close ring-btn");
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Cancel", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // On document ready, the script constructs AttachFileDialog with the JS-escaped current window
    // id, the maximum upload size and the isIE9 flag. For example, it might emit new
    // AttachFileDialog("w1", 10485760, false);
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new AttachFileDialog(\"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\", ");
    builderContext.append(String.valueOf(((ApplicationMetaData) ServiceLocator.getBean("applicationMetaData")).getMaxUploadFileSize()));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(isIE9));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // isIE9 is emitted as a literal, so on IE9 the condition reads if (!true) and the multi-file
    // input is not appended. Otherwise the input is appended to the body with multiple='true'.
    builderContext.append("if (!");
    builderContext.append(Boolean.toString(isIE9));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(document.body).append(\"<input type='file' class='dropzone-select-file' name='attachFiles' id='attachFiles' multiple='true'/>\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Hands the base render an anonymous renderer that draws this dialog. The caller's callback is
   * forwarded as the inheritor, and the renderer argument the base passes in is ignored.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        AttachFileDialogTemplate.this.doRenderAttachFileDialog(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template back to this type and initializes it. A builder not made by
   * AttachFileDialogBuilder fails these casts with ClassCastException.
   */
  public static AttachFileDialogTemplate build(BaseTemplate.Builder builder) {
    AttachFileDialogTemplate template = (AttachFileDialogTemplate) builder.template;
    template.init(((AttachFileDialogBuilder) builder));
    return template;
  }

  /**
   * A fluent builder whose setters write straight into the template's public fields and return the
   * builder for chaining.
   */
  public static class AttachFileDialogBuilder extends BaseTemplate.Builder {
    protected AttachFileDialogBuilder(AttachFileDialogTemplate template) {
      super(template);
    }

    public AttachFileDialogBuilder permittedGroups(Iterable<Entity> value) {
      ((AttachFileDialogTemplate) template).permittedGroups = value;
      return this;
    }

    public AttachFileDialogBuilder isIE9(boolean value) {
      ((AttachFileDialogTemplate) template).isIE9 = value;
      return this;
    }

    /**
     * Each call creates a fresh template, so one builder configures exactly one dialog.
     */
    public static AttachFileDialogBuilder create() {
      return new AttachFileDialogBuilder(new AttachFileDialogTemplate());
    }
  }
}
