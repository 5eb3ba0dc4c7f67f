// Stand-in for the web runtime's IKeyStroke: a named keyboard shortcut and how it is shown to the user.
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyStroke {
  String getName();

  String getPresentation();
}
