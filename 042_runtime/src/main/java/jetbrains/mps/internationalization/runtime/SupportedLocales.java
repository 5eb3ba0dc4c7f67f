/*
 * Builds, once at construction, the collections of locales the application supports. It starts
 * with an English entry for LocaleUtil.DEFAULT_LOCALE, then reads
 * translations/supportedLocales.xml from the classpath with JAXB, splitting its entries into
 * bundled and community lists. It then adds a locale for each matching subdirectory of the
 * directory named by a system property. MessagesContainer reads getSupportedLocales and
 * getCustomLocalesLocation to decide where each locale's messages come from.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class SupportedLocales {
  private static final String BUNDLED_LOCALES_CONFIGURATION_FILE_NAME = "supportedLocales.xml";

  public static final String BUNDLED_LOCALES_RESOURCE_NAME = "translations/" + BUNDLED_LOCALES_CONFIGURATION_FILE_NAME;
  /**
   * Name of the system property that holds the path to the custom translations directory. The
   * property is read again on every getCustomLocalesLocation call.
   */
  public static final String CUSTOM_TRANSLATIONS_LOCATION = "jetbrains.mps.webr.i18n.custom-translations";

  protected static Log log = LogFactory.getLog(SupportedLocales.class);

  // This is locales that are shipped with product
  private Collection<LocaleEntry> bundledLocales = new ArrayList<LocaleEntry>();

  // This is locales that are loaded from file system at runtime
  private Collection<LocaleEntry> customLocales = new ArrayList<LocaleEntry>();

  // This is all supported locales even bundled and custom
  private Set<LocaleEntry> supportedLocales = new HashSet<LocaleEntry>();

  /**
   * Any failure while reading or parsing the configuration is rethrown as a RuntimeException, so a
   * malformed file prevents the object from being built.
   */
  public SupportedLocales() {
    try {
      LocaleEntry defaultLocale = new LocaleEntry();
      defaultLocale.setLocale(LocaleUtil.DEFAULT_LOCALE);
      defaultLocale.setName("English");
      CollectionSequence.fromCollection(bundledLocales).addElement(defaultLocale);
      SetSequence.fromSet(supportedLocales).addElement(defaultLocale);

      // Only the first resource found under this name is used.
      Resource locales = Sequence.fromIterable(Sequence.<Resource>fromArray(ServiceLocator.getResources(BUNDLED_LOCALES_RESOURCE_NAME))).first();
      // Returning here also skips loadCustomTranslationsConfig and makeUnmodifiable, which leaves
      // English as the only supported locale.
      if (locales == null || !locales.exists()) {
        if (log.isErrorEnabled()) {
          log.error("Cannot load locales configuration. To add locales configuration create file classpath:" + BUNDLED_LOCALES_RESOURCE_NAME);
        }
        return;
      }

      // Locales configuration: bundled and community locales
      JAXBContext jc = JAXBContext.newInstance(LocaleEntry.class, Locales.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      Collection<LocaleEntry> locales_ = loadLocalesConfiguration(unmarshaller, locales.getInputStream());

      // Entries with community set to false join bundledLocales after English. Entries with
      // community set to true go to customLocales, which loadCustomTranslationsConfig later
      // extends.
      CollectionSequence.fromCollection(bundledLocales).addSequence(
        CollectionSequence.fromCollection(locales_).where(new IWhereFilter<LocaleEntry>() {
          public boolean accept(LocaleEntry it) {
            return !it.community;
          }
        }));
      CollectionSequence.fromCollection(customLocales).addSequence(
        CollectionSequence.fromCollection(locales_).where(new IWhereFilter<LocaleEntry>() {
          public boolean accept(LocaleEntry it) {
            return it.community;
          }
        }));

      // Every configured entry, of either kind, becomes supported.
      SetSequence.fromSet(supportedLocales).addSequence(CollectionSequence.fromCollection(locales_));

      loadCustomTranslationsConfig();

      makeUnmodifiable();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Adds a locale for each subdirectory whose name is lowercase letters, then _ or -, then
   * uppercase letters, and uses the directory name as the display name. For example, pt_BR or
   * pt-BR gives new Locale("pt", "BR"), while de or pt_br does not match and is ignored.
   */
  void loadCustomTranslationsConfig() {
    String customLocalesLocation = System.getProperty(CUSTOM_TRANSLATIONS_LOCATION);
    if (customLocalesLocation == null || customLocalesLocation.length() == 0) {
      return;
    }

    File directory = getCustomLocalesLocation();
    if (!directory.exists()) {
      if (log.isErrorEnabled()) {
        log.error("Directory with name " + customLocalesLocation + "doesn't exists. Cannot load custom translations.");
      }
      return;
    }

    try {
      FileFilter localeFilter = new FileFilter() {
        public boolean accept(File it) {
          return it.isDirectory() && it.getName().matches("[a-z]+[_-][A-Z]+");
        }
      };
      // If listFiles returns null here, the resulting exception is caught below and logged like
      // any other failure.
      for (File localeDirectory : directory.listFiles(localeFilter)) {
        String[] split = localeDirectory.getName().split("[_-]");
        String name = localeDirectory.getName();
        Locale locale = new Locale(split[0], split[1]);

        LocaleEntry le = new LocaleEntry();
        le.setName(name);
        le.setLocale(locale);

        CollectionSequence.fromCollection(customLocales).addElement(le);
      }
      // Entries are added to the supported set only after the loop. A failure partway through
      // therefore leaves the entries already found in customLocales but not in the supported set.
      // This call also passes the community entries from the configuration to the set a second
      // time.
      SetSequence.fromSet(supportedLocales).addSequence(CollectionSequence.fromCollection(customLocales));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Cannot load custom translations", e);
      }
    }
  }

  /**
   * Returns every entry from the file, community ones included; the constructor splits them
   * afterwards.
   */
  private Collection<LocaleEntry> loadLocalesConfiguration(Unmarshaller unmarshaller, InputStream stream) throws JAXBException, XMLStreamException {
    // External entities and DTDs are not resolved
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    JAXBElement<Locales> element = unmarshaller.unmarshal(inputFactory.createXMLStreamReader(stream), Locales.class);
    Locales locales = element.getValue();
    return locales.getBundledLocales();
  }

  /**
   * After wrapping, bundledLocales and customLocales reject changes made through their getters.
   * supportedLocales is not wrapped.
   */
  private void makeUnmodifiable() {
    bundledLocales = Collections.unmodifiableCollection(bundledLocales);
    if (customLocales != null) {
      customLocales = Collections.unmodifiableCollection(customLocales);
    }
  }

  Collection<LocaleEntry> getBundledLocales() {
    return bundledLocales;
  }

  Collection<LocaleEntry> getCustomLocales() {
    return customLocales;
  }

  Iterable<LocaleEntry> getSupportedLocales() {
    return supportedLocales;
  }

  /**
   * new File throws NullPointerException when the property is unset, so callers need the property
   * set. loadCustomTranslationsConfig checks this before calling.
   */
  File getCustomLocalesLocation() {
    return new File(System.getProperty(CUSTOM_TRANSLATIONS_LOCATION));
  }
}
