// Stand-in for the web runtime's IRenderable: something that writes itself into a template's text.
package jetbrains.mps.webr.stateless.template.runtime;

public interface IRenderable {
  void render(TemplateBuilderContext builderContext, IRenderable callback);
}
