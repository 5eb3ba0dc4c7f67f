package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.Locale;

import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Looks messages up in the locale of the current request, falling back to the default locale's
 * messages and then to the key itself.
 */
public class Localizer {
  private MessagesContainer messagesContainer;

  public void setMessagesContainer(MessagesContainer messagesContainer) {
    this.messagesContainer = messagesContainer;
  }

  public String localizedMsg(String key, Object... parameters) {
    String message = message(LocaleContextHolder.getLocale(), key);
    // Without parameters the message is returned as it stands; with them MessageFormat applies, so
    // a literal single quote must be written twice.
    return parameters.length == 0 ? message : MessageFormat.format(message, parameters);
  }

  /** Writes the message into the template's text as it is: messages and parameters are template markup. */
  public void localizedMsgForStatelessTemplateContent(String key, TemplateBuilderContext builderContext, Object... parameters) {
    builderContext.append(localizedMsg(key, parameters));
  }

  /**
   * Messages is null when the container has none for the locale.
   */
  private String message(Locale locale, String key) {
    Messages messages = messagesContainer.getMessages(locale);
    String message = messages != null ? messages.getMessage(key) : null;
    // pt_BR tries pt, then the default English, then returns the key itself.
    if (message == null && !locale.getCountry().isEmpty()) {
      return message(new Locale(locale.getLanguage()), key);
    }
    if (message == null && !LocaleUtil.DEFAULT_LOCALE.equals(locale)) {
      return message(LocaleUtil.DEFAULT_LOCALE, key);
    }
    return message != null ? message : key;
  }
}
