// Stand-in for the web runtime's StaticCssDependenciesTemplate: writes the links of the static files that
// the generator listed for a template class. No template of the program lists any, so it writes nothing.
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;

public class StaticCssDependenciesTemplate extends BaseTemplate {
  public String templateClassName;

  public static StaticCssDependenciesTemplate build(BaseTemplate.Builder builder) {
    return (StaticCssDependenciesTemplate) builder.template;
  }

  public static class StaticCssDependenciesBuilder extends BaseTemplate.Builder {
    protected StaticCssDependenciesBuilder() {
      super(new StaticCssDependenciesTemplate());
    }

    public StaticCssDependenciesBuilder templateClassName(String value) {
      ((StaticCssDependenciesTemplate) template).templateClassName = value;
      return this;
    }

    public static StaticCssDependenciesBuilder create() {
      return new StaticCssDependenciesBuilder();
    }
  }
}
