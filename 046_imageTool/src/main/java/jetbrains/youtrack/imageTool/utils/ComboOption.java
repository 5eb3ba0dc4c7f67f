/*
 * A plain holder for one combobox entry: display text, id, style class, and flags for whether it
 * is the empty choice and whether it is checked. The fields carry JAXB annotations so an option
 * can be written to XML under those element names. ComboboxScriptTemplate reads it through the
 * getters.
 */
package jetbrains.youtrack.imageTool.utils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "ComboOption")
@XmlType(name = "ComboOption")
public class ComboOption {
  @XmlElement(name = "text")
  private String text;
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "empty")
  private boolean empty;
  @XmlElement(name = "checked")
  private boolean checked;
  /**
   * JAXB needs a no-argument constructor to build instances when reading XML.
   */
  public ComboOption() {
  }
  /**
   * Each argument goes through its own eval helper; each helper currently returns the matching
   * argument unchanged, so the fields equal the inputs.
   */
  public ComboOption(String text, String id, String styleCLass, boolean checked, boolean empty) {
    this.text = evalText(text, id, styleCLass, checked, empty);
    this.id = evalId(text, id, styleCLass, checked, empty);
    this.styleClass = evalStyleClass(text, id, styleCLass, checked, empty);
    this.empty = evalEmpty(text, id, styleCLass, checked, empty);
    this.checked = evalChecked(text, id, styleCLass, checked, empty);
  }
  public String getText() {
    return text;
  }
  public String getId() {
    return id;
  }
  public String getStyleClass() {
    return styleClass;
  }
  public boolean getEmpty() {
    return empty;
  }
  public boolean getChecked() {
    return checked;
  }
  /**
   * The helpers all take every constructor argument, though each one reads only its own.
   */
  private String evalText(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return text;
  }
  private String evalId(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return id;
  }
  private String evalStyleClass(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return styleCLass;
  }
  private boolean evalEmpty(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return empty;
  }
  private boolean evalChecked(String text, String id, String styleCLass, boolean checked, boolean empty) {
    return checked;
  }
}
