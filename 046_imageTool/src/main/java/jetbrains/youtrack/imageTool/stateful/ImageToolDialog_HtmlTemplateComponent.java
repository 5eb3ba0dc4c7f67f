/*
 * Opens an image-editing dialog for an existing issue attachment and saves the edited result back
 * onto it. showDlg stores the attachment and callback, collects the issue id, image size, URL and
 * base name, and sends the browser a script that opens imageToolDialog with an onSave hook. That
 * hook fires methodCall_save, which initEventHandlers routes to save. save replaces the content
 * from a data URL, renames the attachment, resets its permitted groups and users, flushes the
 * session and notifies the callback. showDlg must therefore come before save, and because save
 * clears both fields, a second save without a new showDlg only shows an error popup.
 */
package jetbrains.youtrack.imageTool.stateful;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.Base64Attach;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ImageFilePreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.misc.ImageSupport;
import jetbrains.youtrack.imageTool.tool.AttachTemplatesImpl;
import jetbrains.youtrack.imageTool.tool.ImageToolDialogTemplate;
import jetbrains.youtrack.imageTool.tool.ImageToolUtils;

import org.apache.commons.io.FilenameUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;

public class ImageToolDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by showDlg; save calls it with the saved attachment and then clears it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> callback;
  /**
   * The attachment being edited. It is null before showDlg and after a completed save, and save
   * treats null as an internal error.
   */
  private Entity attachment;
  public ImageToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImageToolDialog", templateParameters);
  }

  public ImageToolDialog_HtmlTemplateComponent() {
    super(null, null, "ImageToolDialog");
  }

  /**
   * The four event parameter names must match the keys in the onSave script that showDlg writes.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        ImageToolDialog_HtmlTemplateComponent.this.save((String)ControllerOperations.getEventParameter("__param__resultDataUrl", String.class), (String)ControllerOperations.getEventParameter("__param__imageName", String.class), (String)ControllerOperations.getEventParameter("__param__groupIds", String.class), (String)ControllerOperations.getEventParameter("__param__userIds", String.class));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append(ImageToolDialogTemplate.build(ImageToolDialogTemplate.ImageToolDialogBuilder.create()).renderToString());
    builderContext.appendNewLine();
  }

  /**
   * The attachment must have an issue, because that issue's id is read directly. Width and height
   * are written unquoted as JavaScript numbers; the other values are escaped into string literals.
   */
  public void showDlg(final Entity attachment, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    this.attachment = attachment;
    this.callback = callback;

    QueryOperations.getFirst(AssociationSemantics.<Entity>getToMany(attachment, "permittedGroup"));
    ((ImageToolUtils)ServiceLocator.getBean("imageToolUtils")).permittedGroupNames(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(attachment, "issue"), "project"));
    final String issueId = AssociationSemantics.<Entity>getToOne(attachment, "issue").getId().toString();
    final String attachmentId = attachment.getId().toString();
    final ImageSupport.Dimension dimension = ((ImageSupport)ServiceLocator.getBean("imageSupport")).getDimension(attachment);
    final String path = ((ImageFilePreviewTemplate)ServiceLocator.getBean("imageFilePreviewTemplate")).getAttachmentUrl(attachment);
    // Only the base name is sent to the dialog; save appends the name's extension again, so the
    // user cannot change the file type.
    final String imageName = FilenameUtils.getBaseName(((String)PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));

    // The settings object always sets imageIsAlreadyAttached to true for dialogs opened through
    // this method.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var settings = {onSave: function (resultDataUrl, imageName, groupIds, userIds) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
        builderContext.append("\", {__param__resultDataUrl: resultDataUrl, __param__imageName: imageName, __param__groupIds: groupIds, __param__userIds: userIds});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, issue: \"");
        builderContext.append(JsStringUtil.stringLiteral(issueId));
        builderContext.append("\", attachment: \"");
        builderContext.append(JsStringUtil.stringLiteral(attachmentId));
        builderContext.append("\", width: ");
        builderContext.append(String.valueOf(dimension.getWidth()));
        builderContext.append(", height: ");
        builderContext.append(String.valueOf(dimension.getHeight()));
        builderContext.append(", imageSrc: \"");
        builderContext.append(JsStringUtil.stringLiteral(path));
        builderContext.append("\", imageName: \"");
        builderContext.append(JsStringUtil.stringLiteral(imageName));
        builderContext.append("\", imageIsAlreadyAttached: true};");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("imageToolDialog.show(settings);");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Handles methodCall_save from the dialog. All four values arrive as strings from the browser.
   * AttachTemplatesImpl.getPermittedOptions turns groupIds and userIds into entity lists.
   */
  private void save(String resultDataUrl, String imageName, String groupIds, String userIds) {
    // With no stored attachment (showDlg never ran, or a save already finished), shows a localized
    // error popup for 5000 ms and changes nothing.
    if(EntityOperations.equals(this.attachment, null)) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImageToolDialog.Unable_to_update_image_due_to_internal_error", new Object[0])));
          builderContext.append("\", 5000);");
          builderContext.appendNewLine();

          builderContext.appendNewLine();
        }
      }, false, this)));
      return;
    }

    // If createFromString yields null, the stored content is kept, but the name and permissions
    // below are still updated.
    final Base64Attach attach = Base64Attach.createFromString(resultDataUrl);
    if (attach != null) {
      (((IssueAttachmentImpl)DnqUtils.getPersistentClassInstance(this.attachment, "IssueAttachment"))).updateFromBase64(attach, this.attachment);
    }

    // Example: imageName "screen" for an attachment named "shot.png" becomes "screen.png".
    PrimitiveAssociationSemantics.set(this.attachment, "name", String.format("%s.%s", imageName, FilenameUtils.getExtension((String) PrimitiveAssociationSemantics.get(this.attachment, "name", String.class, null))), String.class);

    // The first and second elements of the returned pair go to setPermitted in that order,
    // replacing the attachment's permitted entities.
    Tuples._2<Iterable<Entity>, Iterable<Entity>> permittedOptions = AttachTemplatesImpl.getPermittedOptions(groupIds, userIds);
    ((IssueAttachmentImpl)DnqUtils.getPersistentClassInstance(this.attachment, "IssueAttachment")).setPermitted(permittedOptions._0(), permittedOptions._1(), this.attachment);

    Entity issue = AssociationSemantics.<Entity>getToOne(this.attachment, "issue");
    // The updated timestamp is set to the current time only when the attachment's issue is a
    // draft.
    if(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(AssociationSemantics.<Entity>getToOne(this.attachment, "issue"))) {
      PrimitiveAssociationSemantics.set(this.attachment, "updated", System.currentTimeMillis());
    }

    // The session is flushed before the callback runs, so the changes are written before the
    // callback is notified.
    DnqUtils.getCurrentTransientSession().flush();

    if (this.callback != null) {
      this.callback.invoke(this.attachment);
    }
    // Clearing both fields ends the edit; a repeated save event then takes the error branch at the
    // top.
    this.callback = null;
    this.attachment = null;
  }
}
