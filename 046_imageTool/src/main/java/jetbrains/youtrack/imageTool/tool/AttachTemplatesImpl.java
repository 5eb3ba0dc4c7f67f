/*
 * Connects the AttachTemplates interface to this module's stateful HTML components by downcasting
 * the TemplateComponent it is given and delegating the call. It also keeps two plain string bean
 * properties with getters and setters. A static helper turns comma-separated id lists into a pair
 * of user-group and user entity sequences, resolving each id through the typeConvertManager bean.
 */
package jetbrains.youtrack.imageTool.tool;

import java.util.ArrayList;

import jetbrains.charisma.plugins.AttachTemplates;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.imageTool.stateful.ImageToolDialog_HtmlTemplateComponent;

public class AttachTemplatesImpl implements AttachTemplates {

  private String myImageToolDialogTemplate;
  private String myActionsTemplate;

  public AttachTemplatesImpl() {
  }

  /**
   * The component must be an ImageToolDialog_HtmlTemplateComponent, or the cast throws
   * ClassCastException; the issue and callback are passed through as given.
   */
  @Override
  public void showImageToolDialog(TemplateComponent imageToolDialogTemplate, Entity issue, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    ((ImageToolDialog_HtmlTemplateComponent) imageToolDialogTemplate).showDlg(issue, callback);
  }

  /**
   * The same downcast rule applies here, with AttachActions_HtmlTemplateComponent as the required
   * type; the action type, issue, comment wrapper and callback are all passed through unchanged.
   */
  @Override
  public void attach(TemplateComponent attachActionsTemplate, FileAction type, Entity issue, CommentWrapper wrapper, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    ((AttachActions_HtmlTemplateComponent) attachActionsTemplate).attach(type, issue, wrapper, callback);
  }

  public String getImageToolDialogTemplate() {
    return myImageToolDialogTemplate;
  }

  public void setImageToolDialogTemplate(String imageToolDialogTemplate) {
    this.myImageToolDialogTemplate = imageToolDialogTemplate;
  }

  public String getActionsTemplate() {
    return myActionsTemplate;
  }

  public void setActionsTemplate(String actionsTemplate) {
    this.myActionsTemplate = actionsTemplate;
  }

  /**
   * Returns a pair whose first element holds the groups and whose second holds the users. For
   * example, groupsIds "a,b" splits into "a" and "b", each converted to an Entity and cast to
   * "UserGroup". A null or empty string leaves that side empty.
   */
  public static Tuples._2<Iterable<Entity>, Iterable<Entity>> getPermittedOptions(String groupsIds, String usersIds) {
    Iterable<Entity> userGroupResult = new ArrayList<Entity>();
    if (groupsIds != null && groupsIds.length() > 0) {
      // String.split drops trailing empty strings, so "a,b," still yields two ids. An id between
      // two adjacent commas, as in "a,,b", is still passed to fromString as an empty string.
      userGroupResult = QueryOperations.<Entity>concat(userGroupResult, Sequence.fromIterable(Sequence.fromArray(groupsIds.split(","))).<Entity>select(new ISelector<String, Entity>() {
        public Entity select(String it) {
          // The converter bean is looked up through ServiceLocator once for each id, and
          // DnqUtils.cast applies the entity type name "UserGroup".
          return (Entity) DnqUtils.<Object>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Object>fromString(it, Entity.class.getName()), "UserGroup");
        }
      }));
    }
    Iterable<Entity> userResult = new ArrayList<Entity>();
    if (usersIds != null && usersIds.length() > 0) {
      // The same conversion as for groups, but with the entity type name "User".
      userResult = QueryOperations.<Entity>concat(userResult, Sequence.fromIterable(Sequence.fromArray(usersIds.split(","))).<Entity>select(new ISelector<String, Entity>() {
        public Entity select(String it) {
          return (Entity) DnqUtils.<Object>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Object>fromString(it, Entity.class.getName()), "User");
        }
      }));
    }
    // Only when both sides are empty are they replaced by typed empty queries for "UserGroup" and
    // "User". If just one side is empty, it stays the plain empty ArrayList created above.
    if (QueryOperations.isEmpty(userGroupResult) && QueryOperations.isEmpty(userResult)) {
      return MultiTuple.<Iterable<Entity>, Iterable<Entity>>from(QueryOperations.<Entity>empty("UserGroup"), QueryOperations.<Entity>empty("User"));
    }
    return MultiTuple.<Iterable<Entity>, Iterable<Entity>>from(userGroupResult, userResult);
  }
}
