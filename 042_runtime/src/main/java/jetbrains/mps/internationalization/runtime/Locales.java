/*
 * JAXB maps the locales XML root onto this class by field, turning each locale element into a
 * LocaleEntry in one list.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The locales configuration, translations/supportedLocales.xml: a list of locale elements.
 */
@XmlRootElement(name = "locales")
@XmlAccessorType(XmlAccessType.FIELD)
public class Locales {
  @XmlElement(name = "locale")
  private List<LocaleEntry> bundledLocales = new ArrayList<LocaleEntry>();

  /**
   * Returns the held list itself, so changes made by callers change this configuration.
   */
  public List<LocaleEntry> getBundledLocales() {
    return bundledLocales;
  }
}
