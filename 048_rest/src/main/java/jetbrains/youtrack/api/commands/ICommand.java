package jetbrains.youtrack.api.commands;

/**
 * One command of a command line, as parsed: what it does, or why it cannot be done.
 */
public interface ICommand {
  /** The text of the command. */
  String getText();

  /**
   * An erroneous command has no executor. The service rejects a whole line that holds one before
   * any command runs.
   */
  boolean isError();

  /** Whether the command removes a value rather than sets one. */
  boolean isDelete();

  /** What runs the command; null for an erroneous one. */
  ICommandExecutor getCommandExecutor();

  /** Commands that could be meant instead of an erroneous one. */
  Iterable<CommandQuickFix> getQuickFixes();
}
