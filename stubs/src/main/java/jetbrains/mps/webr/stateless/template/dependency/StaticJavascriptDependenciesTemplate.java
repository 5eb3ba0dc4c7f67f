// Stand-in for the web runtime's StaticJavascriptDependenciesTemplate: writes the links of the static files that
// the generator listed for a template class. No template of the program lists any, so it writes nothing.
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;

public class StaticJavascriptDependenciesTemplate extends BaseTemplate {
  public String templateClassName;

  public static StaticJavascriptDependenciesTemplate build(BaseTemplate.Builder builder) {
    return (StaticJavascriptDependenciesTemplate) builder.template;
  }

  public static class StaticJavascriptDependenciesBuilder extends BaseTemplate.Builder {
    protected StaticJavascriptDependenciesBuilder() {
      super(new StaticJavascriptDependenciesTemplate());
    }

    public StaticJavascriptDependenciesBuilder templateClassName(String value) {
      ((StaticJavascriptDependenciesTemplate) template).templateClassName = value;
      return this;
    }

    public static StaticJavascriptDependenciesBuilder create() {
      return new StaticJavascriptDependenciesBuilder();
    }
  }
}
