// Stand-in for the web framework's TBuilderContext: the text that a template writes, with its indentation, the
// template component being rendered, and named content blocks (such as the page's script) kept apart from it.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TBuilderContext {
  private final TemplateComponent component;
  private final StringBuilder text = new StringBuilder();
  private final Map<String, StringBuilder> blocks = new HashMap<String, StringBuilder>();
  private final Deque<StringBuilder> outer = new ArrayDeque<StringBuilder>();
  private StringBuilder current = text;
  private int indent;

  public TBuilderContext(TemplateComponent component) {
    this.component = component;
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return component;
  }

  public void append(String s) {
    current.append(s);
  }

  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      current.append("  ");
    }
  }

  public void appendNewLine() {
    current.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  /** What is written until endContentBlock goes to the named block. */
  public void startContentBlock(String name) {
    outer.push(current);
    current = blocks.computeIfAbsent(name, n -> new StringBuilder());
  }

  public void endContentBlock() {
    current = outer.pop();
  }

  /** The text of the named block; empty when nothing went to it. */
  public String getContentBlock(String name) {
    StringBuilder block = blocks.get(name);
    return block == null ? "" : block.toString();
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
