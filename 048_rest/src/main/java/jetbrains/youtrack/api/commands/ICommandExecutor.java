package jetbrains.youtrack.api.commands;

/** What a command does to the issues. */
public interface ICommandExecutor {
  /** The command as the user reads it, in HTML. */
  String getPresentation();
}
