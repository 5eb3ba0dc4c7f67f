/*
 * Holds one Messages object per locale and serves it through getMessages. Spring first injects the
 * default-locale message list through setMessages, which seeds the map under
 * LocaleUtil.DEFAULT_LOCALE. It then calls afterPropertiesSet, which walks the locales from
 * SupportedLocales and adds each non-default one. A locale is filled from classpath properties
 * under translations/<locale>/ when any are found, and otherwise from .properties files in the
 * custom translations directory. reload rebuilds the whole map from the kept default list using
 * the same loading steps, then swaps it in.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * Container that contains all Messages.... Locale specific and non.
 */
public class MessagesContainer implements InitializingBean {
  private static String BUNDLE_RESOURCE_NAME_TEMPLATE = "translations/%s";
  private static String MESSAGES_PATTERN = "translations/**/*.properties";
  protected static Log log = LogFactory.getLog(MessagesContainer.class);
  /**
   * Keyed by locale. reload replaces this reference with a freshly built map rather than editing
   * it in place, so the map is only swapped after it is fully built.
   */
  private Map<Locale, Messages> _messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
  /**
   * Kept so that reload can reload each Messages in it and rebuild the default entry. It is null
   * until setMessages runs.
   */
  private List<Messages> defaultMessagesList;
  private SupportedLocales localesContainer = new SupportedLocales();

  public void setMessages(List<Messages> messages) throws IOException {
    this.defaultMessagesList = messages;

    // The injected list is wrapped as a single Messages for the default locale. The locale loading
    // below skips the default locale, so it does not overwrite this entry.
    Messages defaultMessages = new Messages(messages, LocaleUtil.DEFAULT_LOCALE);
    MapSequence.fromMap(_messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);

    if (log.isInfoEnabled()) {
      log.info("Default locale messages loaded");
    }
  }

  /**
   * Under Spring's setter-then-init order, this runs after setMessages. It adds the non-default
   * locales to the same map that already holds the default entry.
   */
  public void afterPropertiesSet() throws Exception {
    loadSupportedLocalesMessagesToMap(_messagesMap);
  }


  /**
   * Fills messagesMap in two passes. The first stores every supported non-default locale that has
   * bundled classpath properties; the second loads the remaining locales from the custom
   * directory. An IOException from the resource lookup is logged and treated as no resources, so
   * every non-default locale then falls through to the custom pass.
   */
  public void loadSupportedLocalesMessagesToMap(Map<Locale, Messages> messagesMap) throws IOException {
    Resource[] messagesResources;
    try {
      messagesResources = ServiceLocator.getResources(MESSAGES_PATTERN);
    } catch (IOException ex) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to load translations. No translation will be used in application");
      }
      messagesResources = new Resource[0];
    }

    // The full resource list is scanned again for each locale, filtered by that locale's prefix
    // inside loadPropertiesForLocale.
    Iterable<Resource> _messagesResources = Sequence.fromIterable(Sequence.<Resource>fromArray(messagesResources));
    List<LocaleEntry> legacyFileLocales = new ArrayList<LocaleEntry>();
    for (LocaleEntry pair : Sequence.fromIterable(localesContainer.getSupportedLocales())) {
      // Skip default locale
      if (pair.getLocale() == LocaleUtil.DEFAULT_LOCALE) {
        continue;
      }

      // Trying to load bundled locale
      Properties properties = loadPropertiesForLocale(pair.getLocale(), _messagesResources);
      // An empty result means no bundled file matched, or the matched files held no keys. Such a
      // locale is deferred to the custom pass instead of being stored.
      if (properties.isEmpty()) {
        // No bundled translations, custom messages are loaded below
        ListSequence.fromList(legacyFileLocales).addElement(pair);
        continue;
      }
      messagesMap.put(pair.getLocale(), new Messages(properties, pair.getLocale()));
      if (log.isInfoEnabled()) {
        log.info("Loaded messages for language " + pair.getName());
      }
    }

    for (LocaleEntry pair : ListSequence.fromList(legacyFileLocales)) {
      if (log.isInfoEnabled()) {
        log.info("Loading custom messages for language " + pair.getName() + "...");
      }
      Properties messagesSource = loadCustomMessages(pair.getLocale());
      // A locale reaches this pass only when the first pass stored nothing for it. An entry is
      // found here only if the caller's map already held one for that locale before this method
      // ran.
      Messages messages = MapSequence.fromMap(messagesMap).get(pair.getLocale());
      if (messages == null) {
        if (log.isInfoEnabled()) {
          log.info(pair.getName() + " is new language");
        }
        // A missing custom directory still produces an entry here, built from empty properties.
        MapSequence.fromMap(messagesMap).put(pair.getLocale(), new Messages(messagesSource, pair.getLocale()));
        continue;
      }
      if (log.isInfoEnabled()) {
        log.info(pair.getName() + " overrides existing language");
      }
      // The existing entry receives the custom messages through putAllMessages.
      messages.putAllMessages(new Messages(messagesSource, pair.getLocale()));
    }
  }

  /**
   * Loads every classpath resource whose URL contains translations/<locale>/ into one
   * DuplicateAwareProperties, read as UTF-8. A LocalizationPropertyIsDuplicatedException from load
   * is rethrown as a RuntimeException naming the file and locale, which aborts the whole load.
   */
  private DuplicateAwareProperties loadPropertiesForLocale(final Locale locale, Iterable<Resource> _messagesResources) throws UnsupportedEncodingException, IOException {
    // The prefix is matched as a substring of the full URL. For example, locale "de" gives
    // "translations/de/", which does not match "translations/de_AT/...".
    final String resourceNamePrefix = String.format(BUNDLE_RESOURCE_NAME_TEMPLATE, locale.toString()) + "/";

    DuplicateAwareProperties result = new DuplicateAwareProperties();
    _messagesResources = Sequence.fromIterable(Sequence.fromIterable(_messagesResources).where(new IWhereFilter<Resource>() {
      public boolean accept(Resource it) {
        try {
          // A URL that cannot be resolved is logged and rethrown unchecked, because accept cannot
          // throw checked exceptions.
          return it.getURL().toString().contains(resourceNamePrefix);
        } catch (IOException e) {
          if (log.isErrorEnabled()) {
            log.error("Cannot load translations for locale " + locale + " from file " + it.getFilename(), e);
          }
          throw new RuntimeException(e);
        }
      }
    }));
    for (Resource messageResource : Sequence.fromIterable(_messagesResources)) {
      try {
        result.load(new InputStreamReader(messageResource.getInputStream(), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Problems loading messages from file " + messageResource.getFilename() + " for locale " + locale, e);
      }
    }

    return result;
  }

  /**
   * Reads each .properties file directly inside <custom location>/<Locale.toString()>, as UTF-8,
   * in the order listFiles returns them. For example, new Locale("pt", "BR") gives the directory
   * pt_BR.
   */
  private DuplicateAwareProperties loadCustomMessages(Locale locale) throws IOException {
    final DuplicateAwareProperties customMessages = new DuplicateAwareProperties();
    File translationsDirectory = new File(localesContainer.getCustomLocalesLocation(), locale.toString());
    File[] localeFiles = translationsDirectory.listFiles(new FileFilter() {
      public boolean accept(File it) {
        return it.getName().endsWith(".properties");
      }
    });
    // listFiles returns null when the path is missing or is not a directory. In that case empty
    // properties are returned.
    if (localeFiles == null) {
      return customMessages;
    }
    for (File localeFile : localeFiles) {
      try {
        customMessages.load(new InputStreamReader(new FileInputStream(localeFile), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Problems loading additional translations from file " + localeFile.getAbsoluteFile(), e);
      }
    }
    return customMessages;
  }

  public Messages getMessages(Locale locale) {
    return MapSequence.fromMap(_messagesMap).get(locale);
  }

  /**
   * Requires setMessages to have run first, so that defaultMessagesList is set. Each default
   * Messages reloads itself before being wrapped again. The other locales are then reloaded from
   * the classpath and from disk into a new map.
   */
  void reload() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("Reloading Default messages...");
    }
    ListSequence.fromList(defaultMessagesList).visitAll(new IVisitor<Messages>() {
      public void visit(Messages it) {
        it.reload();
      }
    });
    Messages defaultMessages = new Messages(defaultMessagesList, LocaleUtil.DEFAULT_LOCALE);
    Map<Locale, Messages> messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
    MapSequence.fromMap(messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);
    loadSupportedLocalesMessagesToMap(messagesMap);
    _messagesMap = messagesMap;
  }

  SupportedLocales getLocales() {
    return localesContainer;
  }
}
