/*
 * Writes JSON text straight into a TemplateBuilderContext as a chain of calls, inserting commas
 * itself. Two parallel stacks track each open array or object: its closing character and whether
 * it has had an element yet. Example: obj().name("a").value(1).name("b").value(2).end() writes
 * {"a": 1, "b": 2}; the first name() only flips the top flag to false, the second writes ", "
 * first.
 */
package jetbrains.youtrack.imageTool.utils;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

public class JSONBuilder {

  private TemplateBuilderContext builderContext;
  /**
   * Closing characters for open containers, innermost last; end() pops the top one.
   */
  private List<String> closeChar = ListSequence.fromList(new ArrayList<String>());
  private List<Boolean> isFirst = ListSequence.fromList(new ArrayList<Boolean>());
  /**
   * Set by name() so that the following value or container does not get a comma between the key
   * and its value.
   */
  private boolean valueExpected = false;

  public JSONBuilder(TemplateBuilderContext builderContext) {
    this.builderContext = builderContext;
  }

  public JSONBuilder arr() {
    commaIfRequired();
    builderContext.append("[");
    ListSequence.fromList(closeChar).addElement("]");
    ListSequence.fromList(isFirst).addElement(true);
    valueExpected = false;
    return this;
  }

  public JSONBuilder obj() {
    commaIfRequired();
    builderContext.append("{");
    ListSequence.fromList(closeChar).addElement("}");
    ListSequence.fromList(isFirst).addElement(true);
    valueExpected = false;
    return this;
  }

  /**
   * Pops both stacks together, so every end() must match an earlier arr() or obj().
   */
  public JSONBuilder end() {
    builderContext.append(ListSequence.fromList(closeChar).removeLastElement());
    ListSequence.fromList(isFirst).removeLastElement();
    valueExpected = false;
    return this;
  }

  /**
   * At top level the stack is empty and no comma is ever written; inside a container the first
   * element only clears its flag.
   */
  private void commaIfRequired() {
    if (ListSequence.fromList(isFirst).isNotEmpty() && !(valueExpected)) {
      if (ListSequence.fromList(isFirst).last()) {
        ListSequence.fromList(isFirst).setElement(ListSequence.fromList(isFirst).count() - 1, false);
      } else {
        builderContext.append(", ");
      }
    }
  }

  /**
   * Keys are quoted here and their content escaped with JsStringUtil.stringLiteral.
   */
  public JSONBuilder name(String name) {
    commaIfRequired();
    builderContext.append("\"");
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\": ");
    valueExpected = true;
    return this;
  }

  public JSONBuilder value(String value) {
    commaIfRequired();
    if (value != null) {
      builderContext.append("\"");
      builderContext.append(JsStringUtil.stringLiteral(value));
      builderContext.append("\"");
    } else {
      builderContext.append("null");
    }
    valueExpected = false;
    return this;
  }

  public JSONBuilder value(int value) {
    commaIfRequired();
    builderContext.append(String.valueOf(value));
    valueExpected = false;
    return this;
  }

  public JSONBuilder value(boolean value) {
    commaIfRequired();
    builderContext.append(String.valueOf(value));
    valueExpected = false;
    return this;
  }

  /**
   * Clears valueExpected after a value was written into the context by other means, so the next
   * element gets its comma.
   */
  public JSONBuilder endValue() {
    valueExpected = false;
    return this;
  }
}
