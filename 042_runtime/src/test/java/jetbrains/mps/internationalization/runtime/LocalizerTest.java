/*
 * Builds a Localizer over English messages plus a custom pt_BR translation in a temporary
 * directory. It then checks lookups per request locale, and checks that a key repeated in the
 * custom file stops the build.
 */
package jetbrains.mps.internationalization.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class LocalizerTest {
  private final Locale brazil = new Locale("pt", "BR");

  @AfterEach
  void reset() {
    // The system property is process-wide and the locale context is per thread, so both are reset
    // lest the next test inherit the temporary directory or the locale.
    System.clearProperty(SupportedLocales.CUSTOM_TRANSLATIONS_LOCATION);
    LocaleContextHolder.resetLocaleContext();
  }

  @Test
  void looksMessagesUpInBundledAndCustomLocales() throws Exception {
    Localizer localizer = localizer("Greeting.Hello_{0}=Olá {0}\n");
    LocaleContextHolder.setLocale(Locale.GERMANY);
    // The key's braces are matched literally; only the message text goes through MessageFormat,
    // which puts Ann into {0}.
    assertEquals("Hallo Ann", localizer.localizedMsg("Greeting.Hello_{0}", "Ann"));
    // Goodbye is given here only in English, so the German lookup falls back to the default
    // locale.
    assertEquals("Goodbye", localizer.localizedMsg("Greeting.Goodbye"));
    LocaleContextHolder.setLocale(brazil);
    assertEquals("Olá Ann", localizer.localizedMsg("Greeting.Hello_{0}", "Ann"));
    // No locale has the key: pt_BR, then pt, then English all miss, so the key itself comes back.
    assertEquals("Unknown.Key", localizer.localizedMsg("Unknown.Key"));
  }

  @Test
  void refusesAKeyThatACustomTranslationRepeats() throws Exception {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> localizer("Greeting.Goodbye=Tchau\nGreeting.Goodbye=Adeus\n"));
    // The duplicate-key exception is expected as the cause of whatever RuntimeException building
    // the localizer throws.
    assertTrue(e.getCause() instanceof LocalizationPropertyIsDuplicatedException, String.valueOf(e.getCause()));
  }

  private Localizer localizer(String customTranslation) throws Exception {
    Path custom = Files.createTempDirectory("translations");
    Files.createDirectories(custom.resolve("pt_BR"));
    Files.write(custom.resolve("pt_BR/messages.properties"), customTranslation.getBytes(StandardCharsets.UTF_8));
    System.setProperty(SupportedLocales.CUSTOM_TRANSLATIONS_LOCATION, custom.toString());
    Properties english = new Properties();
    english.setProperty("Greeting.Hello_{0}", "Hello {0}");
    english.setProperty("Greeting.Goodbye", "Goodbye");
    MessagesContainer container = new MessagesContainer();
    container.setMessages(Collections.singletonList(new Messages(english, LocaleUtil.DEFAULT_LOCALE)));
    container.afterPropertiesSet();
    Localizer localizer = new Localizer();
    localizer.setMessagesContainer(container);
    return localizer;
  }
}
