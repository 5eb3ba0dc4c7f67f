package jetbrains.charisma.plugins;

import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * The dialogs of the issue page that attach files and edit attached images, each shown through the component of
 * its template; the callback gets the attachment saved or the issue attached to.
 */
public interface AttachTemplates {
  /** The name of the image tool dialog's template. */
  String getImageToolDialogTemplate();

  /** The name of the attach actions' template. */
  String getActionsTemplate();

  /**
   * Opens the image tool on the attachment; the callback receives the attachment once it is saved.
   */
  void showImageToolDialog(TemplateComponent imageToolDialogTemplate, Entity attachment, _FunctionTypes._void_P1_E0<? super Entity> callback);

  /**
   * Runs the attach action of the given kind on the issue for the comment; the callback receives
   * the issue attached to.
   */
  void attach(TemplateComponent attachActionsTemplate, FileAction type, Entity issue, CommentWrapper wrapper, _FunctionTypes._void_P1_E0<? super Entity> callback);
}
