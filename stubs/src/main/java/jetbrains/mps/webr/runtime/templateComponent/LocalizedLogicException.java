// Stand-in for the web runtime's LocalizedLogicException: a refusal of what the user asked for, whose message is
// shown to the user as it is.
package jetbrains.mps.webr.runtime.templateComponent;

public class LocalizedLogicException extends RuntimeException {
  public LocalizedLogicException(String message) {
    super(message);
  }

  public LocalizedLogicException(jetbrains.mps.internationalization.runtime.LocalizationObject message) {
    super(message.getMessage());
  }
}
