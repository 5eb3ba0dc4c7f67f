package jetbrains.jetpass.api.settings;

/**
 * A message the hub mails to its users: the subject and the HTML text.
 */
public interface SmtpMessage {
    String getSubject();

    /**
     * HTML, not plain text; the subject is kept apart.
     */
    String getText();
}
