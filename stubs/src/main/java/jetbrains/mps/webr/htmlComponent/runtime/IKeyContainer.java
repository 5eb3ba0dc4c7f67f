// Stand-in for the web runtime's IKeyContainer: the application's keyboard shortcuts by name.
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyContainer {
  /** The shortcut of that name; null when there is none. */
  IKeyStroke getKeyStroke(String name);
}
