/*
 * Interface through which the combobox templates read a model: values and selection, display
 * strings, the mode flag, and optional load, save and onSave settings used by the script.
 */
package jetbrains.youtrack.imageTool.utils;

import java.util.List;

public interface IComboDataModel<V> {
  public Iterable<V> getValues();
  public String getEmptyValue();
  public V getCurrentValue();
  public List<ComboOption> getComboOptions();
  public String getCurrentValueString();
  public String getDisplayedCurrentValueString();
  public String getTitle();
  public String getColor(V value);
  public String getCurrentValueId();
  public Iterable<V> getCurrentValues();
  public String getLoadUrl();
  public String getSaveUrl();
  public String getOnSave();
  public boolean isMulti();
}
