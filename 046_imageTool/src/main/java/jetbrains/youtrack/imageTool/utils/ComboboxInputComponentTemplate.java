/*
 * Renders the HTML part of a combobox and then adds its script. The markup is a "combobox" div
 * carrying any extra classes. In bound mode it holds a single input with the current value text.
 * Otherwise it holds a wrapper with an HTML-escaped title and a disabled input, then an "arrow"
 * link. After the div closes it includes ComboboxScriptTemplate, passing the same model, bound
 * flag and name, so the script can find the input by that name. Instances come from
 * ComboboxInputComponentBuilder.create(): the builder setters write straight into the template,
 * and build() runs init.
 */
package jetbrains.youtrack.imageTool.utils;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ComboboxInputComponentTemplate extends NameComponentTemplate {
  /**
   * Must be set before rendering: every branch reads the current value string from it, and it is
   * passed on to the script template.
   */
  public IComboDataModel model;
  /**
   * Appended after "combobox " inside the class attribute; the default empty string leaves just
   * the base class.
   */
  private String classes = "";
  /**
   * Picks between the bare input and the title-plus-disabled-input layout, and is forwarded to the
   * script, which then adds a "bind" entry.
   */
  private boolean binded = false;
  protected ComboboxInputComponentTemplate() {
    super();
  }
  protected void init(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder builder) {
    super.init(builder);
  }
  private final void doRenderComboboxInputComponent(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Content of a subclass or caller is emitted before the combobox div, not inside it.
    BaseTemplate.include(inheritor, builderContext);
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"combobox ");
      builderContext.append(this.classes);
      builderContext.append("\" noclick=\"true\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // Bound mode emits only an input carrying the current value text and name: no title, no
        // disabled state and no arrow link.
        if (this.binded) {
          BaseTemplate.include(InputComponentTemplate.<InputComponentTemplate>build(InputComponentTemplate.InputComponentBuilder.<InputComponentTemplate.InputComponentBuilder>create().<InputComponentTemplate.InputComponentBuilder>value(this.model.getCurrentValueString()).<InputComponentTemplate.InputComponentBuilder>name(this.name)), builderContext);
        } else {
          {
            builderContext.appendIndent();
            builderContext.append("<div class=\"inputWrapper\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<div class=\"inputWrapperTitle\">");
              // The title goes through HtmlStringUtil.html, which escapes the text for HTML.
              builderContext.append(HtmlStringUtil.html(this.model.getCurrentValueString()));
              builderContext.append("</div>");
              builderContext.appendNewLine();
              // The input gets the "empty" class only when there is no current value, and it is
              // always disabled in this layout.
              BaseTemplate.include(InputComponentTemplate.<InputComponentTemplate>build(InputComponentTemplate.InputComponentBuilder.<InputComponentTemplate.InputComponentBuilder>create().<InputComponentTemplate.InputComponentBuilder>value(this.model.getCurrentValueString()).<InputComponentTemplate.InputComponentBuilder>inputClass(((this.model.getCurrentValue() == null ?
                "empty" :
                null
              ))).<InputComponentTemplate.InputComponentBuilder>disabled(true).<InputComponentTemplate.InputComponentBuilder>name(this.name)), builderContext);
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          // This link is what the generated script clicks when the surrounding container is
          // clicked.
          builderContext.append("<a class=\"arrow\">&nbsp;</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The script comes after the closing div and gets the same name, which it uses as the id to
      // look up the input.
      BaseTemplate.include(ComboboxScriptTemplate.<ComboboxScriptTemplate>build(ComboboxScriptTemplate.ComboboxScriptBuilder.<ComboboxScriptTemplate.ComboboxScriptBuilder>create().<ComboboxScriptTemplate.ComboboxScriptBuilder>model(this.model).<ComboboxScriptTemplate.ComboboxScriptBuilder>binded(this.binded).<ComboboxScriptTemplate.ComboboxScriptBuilder>name(this.name)), builderContext);
    }
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The parent's render decides when the wrapped body runs; the caller's callback is passed on
    // as the inheritor and included first.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderComboboxInputComponent(builderContext, callback);
      }
    });
  }
  /**
   * The builder's template is cast, so a builder of any other type fails with ClassCastException.
   */
  public static ComboboxInputComponentTemplate build(BaseTemplate.Builder builder) {
    ComboboxInputComponentTemplate template = (ComboboxInputComponentTemplate)builder.template;
    template.init((ComboboxInputComponentTemplate.ComboboxInputComponentBuilder)builder);
    return template;
  }
  public static class ComboboxInputComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected ComboboxInputComponentBuilder(ComboboxInputComponentTemplate template) {
      super(template);
    }
    public ComboboxInputComponentTemplate.ComboboxInputComponentBuilder model(IComboDataModel value) {
      ((ComboboxInputComponentTemplate)this.template).model = value;
      return this;
    }
    public ComboboxInputComponentTemplate.ComboboxInputComponentBuilder classes(String value) {
      ((ComboboxInputComponentTemplate)this.template).classes = value;
      return this;
    }
    public ComboboxInputComponentTemplate.ComboboxInputComponentBuilder binded(boolean value) {
      ((ComboboxInputComponentTemplate)this.template).binded = value;
      return this;
    }
    /**
     * Each call creates a fresh template, so the builder setters never share state between
     * comboboxes.
     */
    public static ComboboxInputComponentTemplate.ComboboxInputComponentBuilder create() {
      return new ComboboxInputComponentTemplate.ComboboxInputComponentBuilder(new ComboboxInputComponentTemplate());
    }
  }
}
