/*
 * Emits a script block that sets up a combobox on page load. It looks up the input whose id is the
 * given name and forwards clicks on the input's parent to the following "a.arrow" link. It then
 * calls charisma.ComboBoxHelper.create with the input, the model's current value id and a
 * configuration object. The object always holds the multi flag. It may also hold a bind
 * expression, either a load function or an inline values array, and an optional save function.
 * Strings go through JsStringUtil.stringLiteral before being placed in double-quoted JS literals.
 * The parent ComponentScriptTemplate emits the script dependencies before this block.
 */
package jetbrains.youtrack.imageTool.utils;

import java.util.List;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComboboxScriptTemplate extends ComponentScriptTemplate {
  /**
   * Read many times during rendering, so it must be set through the builder before render runs.
   */
  public IComboDataModel model;
  /**
   * When true, the configuration gets a "bind" entry pointing at the element with id "link_" plus
   * the name.
   */
  public boolean binded = false;
  /**
   * Used as the DOM id of the input the script looks up.
   */
  public String name;
  protected ComboboxScriptTemplate() {
    super();
  }
  protected void init(ComboboxScriptTemplate.ComboboxScriptBuilder builder) {
    super.init(builder);
  }
  private final void doRenderComboboxScript(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      {
        builderContext.appendIndent();
        builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("var id = \"");
          // Escaped so quotes or backslashes in the name cannot end the JS string early.
          builderContext.append(JsStringUtil.stringLiteral(this.name));
          builderContext.append("\";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("var input = byid(id);");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // In the unbound markup the parent is the inputWrapper div, whose next sibling is the
          // arrow link.
          builderContext.append("var container = input.parent();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("container.on(\"click\", function (e) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            // Clicks whose target has class applyButton are not forwarded, so that button keeps
            // its own behaviour.
            builderContext.append("if (!($(e.target).hasClass(\"applyButton\"))) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("container.next(\"a.arrow\").click();");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("});");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.ComboBoxHelper.create(input, \"");
          // The selected id is the second argument to create, as an escaped string.
          builderContext.append(JsStringUtil.stringLiteral(this.model.getCurrentValueId()));
          builderContext.append("\", ");
          // The builder writes into the same output, so text appended between name() and
          // endValue() becomes the value verbatim; this is how raw JS expressions and functions,
          // which are not JSON, get into the object.
          JSONBuilder jsonBuilder = new JSONBuilder(builderContext);
          jsonBuilder.obj();
          jsonBuilder.name("multi").value(this.model.isMulti());
          if (this.binded) {
            jsonBuilder.name("bind");
            // Written as a live JS expression, not a quoted string.
            builderContext.append("byid(\"link_\" + id)");
            jsonBuilder.endValue();
          }
          // A load URL replaces the inline values. ComboDataModel's own getLoadUrl returns null,
          // so that class takes the values branch unless a subclass overrides it.
          if (this.model.getLoadUrl() != null) {
            jsonBuilder.name("load");
            builderContext.append("function (helper) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("return helper.loadValuesFromRest(\"");
              builderContext.append(JsStringUtil.stringLiteral(this.model.getLoadUrl()));
              builderContext.append("\", \"");
              // The empty label is passed along so values loaded from REST can include the empty
              // choice.
              builderContext.append(JsStringUtil.stringLiteral(this.model.getEmptyValue()));
              builderContext.append("\");");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            jsonBuilder.endValue();
          } else {
            // Each option becomes an object with text, id and styleClass. "empty" and "checked"
            // are written only when true, so a missing key means false. For example, a single-mode
            // model with empty label "None" starts with {text:"None", id:…, styleClass:"empty",
            // empty:true}.
            jsonBuilder.name("values");
            jsonBuilder.arr();
            {
              List<ComboOption> comboOptions = model.getComboOptions();
              for (ComboOption comboOption : comboOptions) {
                jsonBuilder.obj();
                jsonBuilder.name("text").value(comboOption.getText());
                jsonBuilder.name("id").value(comboOption.getId());
                jsonBuilder.name("styleClass").value(comboOption.getStyleClass());
                if (comboOption.getEmpty()) {
                  jsonBuilder.name("empty").value(comboOption.getEmpty());
                }
                if (comboOption.getChecked()) {
                  jsonBuilder.name("checked").value(comboOption.getChecked());
                }
                jsonBuilder.end();
              }
            }
            jsonBuilder.end();
          }
          // A save entry appears only if a save URL or an onSave string is set; when both are set,
          // onSave wins.
          if (this.model.getSaveUrl() != null || this.model.getOnSave() != null) {
            jsonBuilder.name("save");
            if (this.model.getOnSave() == null) {
              builderContext.append("function (helper) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("return helper.saveValuesToRest(\"");
                // The save function delegates to helper.saveValuesToRest with the escaped URL.
                builderContext.append(JsStringUtil.stringLiteral(this.model.getSaveUrl()));
                builderContext.append("\");");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
            } else {
              // This builds a factory: given the helper, it returns a function that evaluates the
              // onSave string and calls the result with helper.getCommand(title, emptyValue).
              builderContext.append("function (helper) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("return function () {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("eval(\"");
                  builderContext.append(JsStringUtil.stringLiteral(this.model.getOnSave()));
                  builderContext.append("\")(helper.getCommand(\"");
                  builderContext.append(JsStringUtil.stringLiteral(this.model.getTitle()));
                  builderContext.append("\", \"");
                  builderContext.append(JsStringUtil.stringLiteral(this.model.getEmptyValue()));
                  builderContext.append("\"));");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("};");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
            }
            jsonBuilder.endValue();
          }
          // Closes the configuration object; the next append closes the create call.
          jsonBuilder.end();
        }
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
      }
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The wrapped body runs inside the parent's render, after the parent has emitted the script
    // dependencies.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderComboboxScript(builderContext, callback);
      }
    });
  }
  /**
   * The builder must be a ComboboxScriptBuilder, otherwise the cast fails.
   */
  public static ComboboxScriptTemplate build(BaseTemplate.Builder builder) {
    ComboboxScriptTemplate template = (ComboboxScriptTemplate)builder.template;
    template.init((ComboboxScriptTemplate.ComboboxScriptBuilder)builder);
    return template;
  }
  public static class ComboboxScriptBuilder extends ComponentScriptTemplate.ComponentScriptBuilder {
    protected ComboboxScriptBuilder(ComboboxScriptTemplate template) {
      super(template);
    }
    public ComboboxScriptTemplate.ComboboxScriptBuilder model(IComboDataModel value) {
      ((ComboboxScriptTemplate)this.template).model = value;
      return this;
    }
    public ComboboxScriptTemplate.ComboboxScriptBuilder binded(boolean value) {
      ((ComboboxScriptTemplate)this.template).binded = value;
      return this;
    }
    public ComboboxScriptTemplate.ComboboxScriptBuilder name(String value) {
      ((ComboboxScriptTemplate)this.template).name = value;
      return this;
    }
    public static ComboboxScriptTemplate.ComboboxScriptBuilder create() {
      return new ComboboxScriptTemplate.ComboboxScriptBuilder(new ComboboxScriptTemplate());
    }
  }
}
