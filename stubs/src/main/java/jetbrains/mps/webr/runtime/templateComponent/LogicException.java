// Stand-in for the web runtime's LogicException: a refusal of what was asked for, for a reason of the application's
// rules.
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }
}
