/*
 * Holds the data behind a combobox: the choosable values, a renderer that turns a value into
 * display text, an optional empty-value label, and the current selection, always stored as an
 * iterable even in single mode. The constructor used fixes single or multi mode. Script and input
 * templates read the model through IComboDataModel. getComboOptions turns the values into
 * ComboOption entries, and getCurrentValueStringInternal builds the text shown for the selection.
 * The single-value setters replace the selection with a one-element sequence, so getCurrentValue
 * and getCurrentValues stay consistent.
 */
package jetbrains.youtrack.imageTool.utils;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ComboDataModel<V> implements IComboDataModel<V> {
  private Iterable<V> values;
  protected _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer;
  private String emptyValue;
  private Iterable<V> currentValue;
  /**
   * Defaults to true, and only the constructor taking an iterable of current values leaves it that
   * way; the other two constructors set it to false.
   */
  private boolean multi = true;
  private String title = "";

  public ComboDataModel(Iterable<V> currentValues, Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    this.values = values;
    this.renderer = renderer;
    this.currentValue = currentValues;
  }
  public ComboDataModel(V currentValue, Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    // Wraps the single value in a one-element sequence so the iterable-based getters work
    // unchanged; multi is reset afterwards because the delegated constructor leaves it true.
    this(Sequence.singleton(currentValue), values, renderer);
    multi = false;
  }
  public ComboDataModel(Iterable<V> values, _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    // No selection is stored here, unlike the other constructors, which always store a sequence.
    this.currentValue = null;
    this.values = values;
    this.renderer = renderer;
    multi = false;
  }
  public ComboDataModel<V> emptyValue(String emptyValue) {
    this.emptyValue = emptyValue;
    return this;
  }
  public ComboDataModel<V> title(String title) {
    this.title = title;
    return this;
  }
  public Iterable<V> getValues() {
    return values;
  }
  public String render(V value) {
    // A null value renders as the empty label, which is itself null unless emptyValue was called.
    if (value == null) {
      return emptyValue;
    }
    return (String)renderer.invoke(value);
  }
  public String getEmptyValue() {
    return emptyValue;
  }
  public String getLoadUrl() {
    return null;
  }
  public String getSaveUrl() {
    return null;
  }
  public String getOnSave() {
    return null;
  }
  public V getCurrentValue() {
    return Sequence.fromIterable(currentValue).first();
  }
  public Iterable<V> getCurrentValues() {
    return currentValue;
  }
  public void setCurrentValues(Iterable<V> currentValues) {
    this.currentValue = currentValues;
  }
  public void setCurrentValue(V currentValue) {
    // Only the stored selection changes; the multi flag keeps whatever the constructor set.
    setCurrentValues(Sequence.<V>singleton(currentValue));
  }
  public String getCurrentValueId() {
    // The id comes from the typeConvertManager bean, looked up on each call, applied to the first
    // current value.
    return ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(getCurrentValue());
  }
  public String getTitle() {
    return title;
  }
  public String getColor(V value) {
    return "";
  }
  protected String getValueId(final V option) {
    return ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(option);
  }
  protected String getDisplayedValueString(final V option) {
    return render(option);
  }
  public List<ComboOption> getComboOptions() {
    List<ComboOption> options = ListSequence.fromList(new ArrayList<ComboOption>());
    // The empty option is added first, and only in single mode with a label set, with styleClass
    // "empty" and empty=true; its id is whatever the converter gives for null.
    if (getEmptyValue() != null && !(isMulti())) {
      ComboOption emptyOption = new ComboOption(getEmptyValue(), getValueId(null), "empty", false, true);
      ListSequence.fromList(options).addElement(emptyOption);
    }
    for (final V value : Sequence.fromIterable(getValues())) {
      final ComboOption option;
      // Only multi mode marks options as checked, by membership in the current values; single mode
      // leaves every option unchecked and passes the selection through getCurrentValueId instead.
      if (isMulti()) {
        option = new ComboOption(getDisplayedValueString(value), getValueId(value), getColor(value), Sequence.fromIterable(getCurrentValues()).contains(value), false);
      } else {
        option = new ComboOption(getDisplayedValueString(value), getValueId(value), getColor(value), false, false);
      }
      ListSequence.fromList(options).addElement(option);
    }
    return options;
  }
  /**
   * The renderer is a parameter so a caller can format the selection differently from the option
   * list.
   */
  protected String getCurrentValueStringInternal(final _FunctionTypes._return_P1_E0<? extends String, ? super V> renderer) {
    String value;
    if (isMulti()) {
      if (Sequence.fromIterable(getCurrentValues()).isEmpty()) {
        value = emptyValue;
      } else {
        // Multi selections are joined with the localized "ComboDataModel.comma" message; with
        // values A and B and a separator of ", " the result is "A, B".
        value = IterableUtils.join(Sequence.fromIterable(getCurrentValues()).select(new ISelector<V, String>() {
          public String select(V it) {
            return (String)renderer.invoke(it);
          }
        }), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ComboDataModel.comma"));
      }
    } else {
      // In single mode a null current value falls back to the empty label instead of calling the
      // renderer.
      if (this.getCurrentValue() == null) {
        value = this.emptyValue;
      } else {
        value = (String)renderer.invoke(this.getCurrentValue());
      }
    }
    return value;
  }
  public String getCurrentValueString() {
    return getCurrentValueStringInternal(renderer);
  }
  public String getDisplayedCurrentValueString() {
    return getCurrentValueString();
  }
  public boolean isMulti() {
    return multi;
  }
}
