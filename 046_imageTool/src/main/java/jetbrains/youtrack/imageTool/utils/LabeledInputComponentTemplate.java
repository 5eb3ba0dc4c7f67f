/*
 * Wraps a NameComponentTemplate in a div holding a label, the input itself and an optional
 * description. The builder supplies the input, label text, description, title, extra classes and
 * two flags for required and label position; build() casts the builder's template and runs init.
 * The label's for attribute is taken from the input's name, which is the same value the input
 * renders as its id. Child markup is written at one extra indent level between the opening and
 * closing div.
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class LabeledInputComponentTemplate extends BaseTemplate {

  private NameComponentTemplate input;
  private String label;
  private String description;
  private boolean required = false;
  /**
   * True places the label above the input with jt-fs-pair-top; false uses jt-fs-pair-left.
   */
  private boolean lableOnTop = true;
  private String title;
  /**
   * Defaults to empty rather than null so the class attribute never starts with the text "null".
   */
  private String classes = "";

  protected LabeledInputComponentTemplate() {
  }

  protected void init(LabeledInputComponentBuilder builder) {
    super.init(builder);
  }

  private final void doRenderLabeledInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      if (isNotEmpty_u85kps_a0c0b(title)) {
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(title));
        builderContext.append("\"");
      }
      // Example: classes "", required false, lableOnTop true gives class=" jt-fieldset-pair
      // jt-fs-pair-top"; extra spaces appear because each part is joined with fixed separators.
      builderContext.append(" class=\"");
      builderContext.append(classes);
      builderContext.append(" jt-fieldset-pair ");
      builderContext.append((required ? "jt-fieldset-required" : ""));
      builderContext.append(" ");
      builderContext.append((lableOnTop ? "jt-fs-pair-top" : "jt-fs-pair-left"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      // Indent is raised for the label, input and description, and lowered again before the
      // closing div.
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<label");
        // input must be set before rendering, since its name is read here without a null check.
        if (isNotEmpty_u85kps_a0c0l0b(input.name)) {
          builderContext.append(" for=\"");
          builderContext.append(HtmlStringUtil.html(input.name));
          builderContext.append("\"");
        }
        builderContext.append(">");
        // Label text is HTML-escaped, unlike classes and description.
        builderContext.append(HtmlStringUtil.html(label));
        builderContext.append("</label>");
        builderContext.appendNewLine();
      }
      // Renders the input through its own render chain, so its dependency includes and input tag
      // appear after the label.
      BaseTemplate.include(input, builderContext);
      if (isNotEmpty_u85kps_a0a0i0l0b(description)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-descr\">");
        // Description is written as-is, so it may carry markup of its own.
        builderContext.append(description);
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      @Override
      public void render(final TemplateBuilderContext builderContext, final IRenderable __ignore) {
        doRenderLabeledInputComponent(builderContext, callback);
      }
    });
  }

  /**
   * Throws ClassCastException if the builder was not created by
   * LabeledInputComponentBuilder.create().
   */
  public static LabeledInputComponentTemplate build(BaseTemplate.Builder builder) {
    LabeledInputComponentTemplate template = (LabeledInputComponentTemplate)builder.template;
    template.init((LabeledInputComponentBuilder)builder);
    return template;
  }

  public static class LabeledInputComponentBuilder extends BaseTemplate.Builder {

    protected LabeledInputComponentBuilder(LabeledInputComponentTemplate template) {
      super(template);
    }

    /**
     * The input template is stored by reference and rendered later by include, so it should
     * already be built.
     */
    public LabeledInputComponentBuilder input(NameComponentTemplate value) {
      ((LabeledInputComponentTemplate)this.template).input = value;
      return this;
    }

    public LabeledInputComponentBuilder label(String value) {
      ((LabeledInputComponentTemplate)template).label = value;
      return this;
    }

    public LabeledInputComponentBuilder description(String value) {
      ((LabeledInputComponentTemplate)template).description = value;
      return this;
    }

    public LabeledInputComponentBuilder required(boolean value) {
      ((LabeledInputComponentTemplate)template).required = value;
      return this;
    }

    public LabeledInputComponentBuilder lableOnTop(boolean value) {
      ((LabeledInputComponentTemplate)template).lableOnTop = value;
      return this;
    }

    public LabeledInputComponentBuilder title(String value) {
      ((LabeledInputComponentTemplate)template).title = value;
      return this;
    }

    public LabeledInputComponentBuilder classes(String value) {
      ((LabeledInputComponentTemplate)template).classes = value;
      return this;
    }

    public static LabeledInputComponentBuilder create() {
      return new LabeledInputComponentBuilder(new LabeledInputComponentTemplate());
    }
  }

  public static boolean isNotEmpty_u85kps_a0c0b(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmpty_u85kps_a0c0l0b(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmpty_u85kps_a0a0i0l0b(String s) {
    return s != null && s.length() > 0;
  }
}
