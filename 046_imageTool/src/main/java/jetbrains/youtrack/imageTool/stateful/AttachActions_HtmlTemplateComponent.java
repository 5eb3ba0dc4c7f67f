/*
 * Renders file-attachment actions for users allowed to create issue attachments, and routes
 * browser-side attach events back to server callbacks. renderTemplate writes the action markup.
 * When a defaultCallback template parameter is present, it also writes a script that registers a
 * default callback; that callback posts an issue id to the methodCall_invokeDefaultCallback event.
 * attach stores the issue and callback, then sends the browser a script that starts the attach
 * action and fires methodCall_invokeCallback when it finishes. initEventHandlers routes both
 * events to the private invoke methods, so attach must run before its callback can fire, and a
 * later attach replaces the stored pair.
 */
package jetbrains.youtrack.imageTool.stateful;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.CurrentUser;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.imageTool.tool.AttachFileActionsTemplate;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;

public class AttachActions_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback from the latest permitted attach call; invokeCallback calls it with the stored issue
   * when the browser reports that the attach has finished.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> callback;
  /**
   * Issue from the latest permitted attach call, passed to callback by invokeCallback and left in
   * place afterwards.
   */
  private Entity issue;
  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachActions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachActions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachActions", templateParameters);
  }

  public AttachActions_HtmlTemplateComponent() {
    super(null, null, "AttachActions");
  }

  /**
   * The event names given to getEventPath must match those written into the scripts by
   * renderTemplate and attach. The default-callback handler reads its issue from the __param__i
   * event parameter as an Entity.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_invokeCallback")) {
      public void handle() {
        AttachActions_HtmlTemplateComponent.this.invokeCallback();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_invokeDefaultCallback")) {
      public void handle() {
        AttachActions_HtmlTemplateComponent.this.invokeDefaultCallback((Entity)ControllerOperations.getEventParameter("__param__i", Entity.class));
      }
    });
  }

  /**
   * Defaults appletOnly to false when it is absent, so renderTemplate's Boolean cast passes a
   * value to the builder instead of null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("appletOnly") == null) {
      this.getTemplateParameters().put("appletOnly", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Checks the permission without a project argument, unlike attach, which checks against the
    // issue's project. If the check fails, nothing is rendered.
    if(((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUser)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((CurrentUser)ServiceLocator.getBean("currentUser")).get())) {
      builderContext.appendIndent();
      // The actions get a single permitted group, the allUsersGroup bean, and are tied to the
      // current window id.
      builderContext.append(AttachFileActionsTemplate.build(AttachFileActionsTemplate.AttachFileActionsBuilder.create().appletOnly((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("appletOnly")).permittedGroups(QueryOperations.<Entity>singleton((Entity)ServiceLocator.getBean("allUsersGroup"))).windowId(BaseApplication.getCurrentWindowId())).exludeDependencies(AttachFileActionsTemplate.class).renderToString());
      builderContext.appendNewLine();

      // The script block is written only when defaultCallback was passed as a template parameter;
      // invokeDefaultCallback casts and calls that same parameter.
      if ((_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultCallback") != null) {
        builderContext.appendIndent();

        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("attachActionsController.addDefaultCallback(function (issueId) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("if (!issueId) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // When the browser passes no issue id, the focused issue id is used instead.
        builderContext.append("issueId = commonController.getFocusedIssueId();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        // The event path goes through JsStringUtil.stringLiteral because it is placed inside a
        // double-quoted JavaScript string.
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_invokeDefaultCallback")));
        builderContext.append("\", {__param__i: issueId});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
    }
  }

  /**
   * Returns without queuing any script when the current user lacks CREATE_ATTACHMENT_ISSUE in the
   * issue's project. Otherwise it stores issue and callback and queues an eval response shaped
   * like attachActionsController.attach("<type>", function () {...}, "<issueId>", "<commentId>").
   * That function posts methodCall_invokeCallback with no parameters.
   */
  public void attach(final FileAction type, final Entity issue, final CommentWrapper wrapper, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    if(!((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUser)ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, AssociationSemantics.<Entity>getToOne(issue, "project"), ((CurrentUser)ServiceLocator.getBean("currentUser")).get())) {
      return;
    }
    this.issue = issue;
    this.callback = callback;
    final String actionType = type.name();
    final String issueId = issue.getId().toString();
    // A null wrapper yields an empty string as the comment id passed to the script.
    final String commentId = wrapper != null ? wrapper.getComment().getId().toString() : "";
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("attachActionsController.attach(\"");
        builderContext.append(JsStringUtil.stringLiteral(actionType));
        builderContext.append("\", function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_invokeCallback")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, \"");
        builderContext.append(JsStringUtil.stringLiteral(issueId));
        builderContext.append("\", \"");
        builderContext.append(JsStringUtil.stringLiteral(commentId));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Runs when the browser fires methodCall_invokeCallback, and does nothing unless attach stored
   * both a callback and an issue. Neither field is cleared here, so a repeated event calls the
   * callback again with the same issue.
   */
  private void invokeCallback() {
    if(this.callback != null && !EntityOperations.equals(this.issue, null)) {
      this.callback.invoke(this.issue);
    }
  }

  /**
   * Passes the issue resolved from __param__i to the defaultCallback template parameter. The event
   * only reaches here through the script renderTemplate writes when that parameter is set.
   */
  private void invokeDefaultCallback(Entity i) {
    ((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("defaultCallback")).invoke(i);
  }
}
