package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A locale the application offers, with its display name; community locales are translated
 * outside the product. Entries are equal when their locales are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LocaleEntry {
  @XmlAttribute
  @XmlJavaTypeAdapter(LocaleAdapter.class)
  private Locale locale;
  @XmlAttribute
  private String name;
  /**
   * Public, yet read from XML like the other fields, since access is by field.
   */
  @XmlAttribute
  public boolean community;

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    // Only the locale counts: two entries for one locale with different names or community flags
    // are equal.
    return o instanceof LocaleEntry && java.util.Objects.equals(locale, ((LocaleEntry) o).locale);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(locale);
  }

  /**
   * Writes a locale as its tag, such as "pt_BR".
   */
  public static class LocaleAdapter extends XmlAdapter<String, Locale> {
    @Override
    public Locale unmarshal(String value) {
      // "pt_BR" and "pt-BR" both give language pt and country BR; any third part is dropped.
      String[] parts = value.split("[_-]");
      return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    @Override
    public String marshal(Locale locale) {
      // Locale.toString joins with an underscore, so "pt-BR" read in is written back as "pt_BR".
      return locale.toString();
    }
  }
}
