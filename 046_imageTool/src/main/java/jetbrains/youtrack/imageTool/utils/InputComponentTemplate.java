/*
 * Renders a single HTML input element whose id and name both come from the inherited name field,
 * with optional onclick, style, type, value, tabindex and disabled attributes. Callers fill the
 * fields through InputComponentBuilder.create() and its chained setters, then call build(), which
 * casts builder.template back and runs init. At render time the input markup is handed up as a
 * callback to NameComponentTemplate.render, so it is written after the static JavaScript and CSS
 * dependencies that class includes. Example: type "checkbox", value "true", name "agree" yields
 * <input checked="checked" id="agree" name="agree" class="jt-input " type="checkbox"/>.
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class InputComponentTemplate extends NameComponentTemplate {

  /**
   * For checkbox types this value is not written as an attribute; it only decides whether checked
   * is rendered.
   */
  public String value;

  protected String type;
  protected String style;
  protected String inputClass;
  protected String onClick;
  protected boolean disabled;
  /**
   * The default of -1 leaves tabindex out; any value from 0 up, including 0, is rendered.
   */
  protected int tabIndex = -1;

  protected InputComponentTemplate() {
  }

  protected void init(InputComponentBuilder builder) {
    super.init(builder);
  }

  /**
   * True when both arguments are null or o1.equals(o2); with "true" as o2 the match is
   * case-sensitive, so "TRUE" does not check the box.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  /**
   * Attribute order is fixed: onclick, multiple, checked, id, name, class, style, type, value, tabindex,
   * disabled; the inheritor is rendered after the closing tag.
   */
  private final void doRenderInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    {
      builderContext.appendIndent();
      builderContext.append("<input");
      if (onClick != null) {
        builderContext.append(" onclick=\"");
        builderContext.append(HtmlStringUtil.html(onClick));
        builderContext.append("\"");
      }
      // A type of "file" in any letter case also gets an empty multiple attribute.
      if (type != null) {
        if (type.equalsIgnoreCase("file")) {
          builderContext.append(" multiple=\"\"");
        }
      }
      // Checked state comes from value, so a checkbox with a null value or any string other than
      // "true" renders unchecked.
      if (type != null) {
        if (type.equalsIgnoreCase("checkbox")) {
          if (nullSafeEquals(value, "true")) {
            builderContext.append(" checked=\"checked\"");
          }
        }
      }
      // The same escaped name is used for id and name, so a label's for attribute pointing at the
      // name targets this element.
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(name));
      builderContext.append("\" name=\"");
      builderContext.append(HtmlStringUtil.html(name));
      // The jt-input class is always present; inputClass is appended unescaped after it, and null
      // becomes an empty suffix.
      builderContext.append("\" class=\"jt-input ");
      builderContext.append(inputClass == null ? "" : inputClass);
      builderContext.append("\"");
      if (isNotEmpty_hld4hy_a0m0b(style)) {
        builderContext.append(" style=\"");
        builderContext.append(HtmlStringUtil.html(style));
        builderContext.append("\"");
      }
      if (isNotEmpty_hld4hy_a0n0b(type)) {
        builderContext.append(" type=\"");
        builderContext.append(HtmlStringUtil.html(type));
        builderContext.append("\"");
      }
      // Skipped for checkboxes because there value only drives the checked attribute above.
      if (value != null && (type == null || !type.equalsIgnoreCase("checkbox"))) {
        builderContext.append(" value=\"");
        builderContext.append(HtmlStringUtil.html(value));
        builderContext.append("\"");
      }
      if (tabIndex >= 0) {
        builderContext.append(" tabindex=\"");
        builderContext.append(HtmlStringUtil.html(tabIndex));
        builderContext.append("\"");
      }
      // Only a true flag writes the attribute, so a false flag leaves the input enabled.
      if (disabled) {
        builderContext.append(" disabled=\"");
        builderContext.append(HtmlStringUtil.html(disabled));
        builderContext.append("\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      // The caller's callback is rendered after the self-closing tag, not inside the element.
      BaseTemplate.include(inheritor, builderContext);
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // Wraps the input markup as the inheritor passed to the parent, so the parent's dependency
    // includes come first.
    super.render(builderContext, new IRenderable() {

      @Override
      public void render(final TemplateBuilderContext builderContext, final IRenderable __ignore) {
        doRenderInputComponent(builderContext, callback);
      }
    });
  }

  /**
   * Throws ClassCastException if the builder was not made by InputComponentBuilder.create().
   */
  public static InputComponentTemplate build(BaseTemplate.Builder builder) {
    InputComponentTemplate template = (InputComponentTemplate)builder.template;
    template.init((InputComponentBuilder)builder);
    return template;
  }

  public static class InputComponentBuilder extends NameComponentTemplate.NameComponentBuilder {

    protected InputComponentBuilder(InputComponentTemplate template) {
      super(template);
    }

    public InputComponentBuilder value(String value) {
      ((InputComponentTemplate)template).value = value;
      return this;
    }

    public InputComponentBuilder type(String value) {
      ((InputComponentTemplate)template).type = value;
      return this;
    }

    public InputComponentBuilder style(String value) {
      ((InputComponentTemplate)template).style = value;
      return this;
    }

    public InputComponentBuilder inputClass(String value) {
      ((InputComponentTemplate)template).inputClass = value;
      return this;
    }

    public InputComponentBuilder onClick(String value) {
      ((InputComponentTemplate)template).onClick = value;
      return this;
    }

    public InputComponentBuilder disabled(boolean value) {
      ((InputComponentTemplate)template).disabled = value;
      return this;
    }

    public InputComponentBuilder tabIndex(int value) {
      ((InputComponentTemplate)template).tabIndex = value;
      return this;
    }

    /**
     * Each call creates a fresh template, so builders never share field values.
     */
    public static InputComponentBuilder create() {
      return new InputComponentBuilder(new InputComponentTemplate());
    }
  }

  /**
   * True only for non-null strings of length one or more; empty style or type strings are omitted
   * like null.
   */
  public static boolean isNotEmpty_hld4hy_a0m0b(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmpty_hld4hy_a0n0b(String s) {
    return s != null && s.length() > 0;
  }
}
