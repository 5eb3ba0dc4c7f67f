// Stand-in for the web runtime's key container: the shortcuts that the application's configuration lists, each
// a name and the keys as shown to the user.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.HashMap;
import java.util.Map;

public class KeyContainer implements IKeyContainer {
  private final Map<String, String> keyStrokes = new HashMap<String, String>();

  public void setKeyStrokes(Map<String, String> keyStrokes) {
    this.keyStrokes.putAll(keyStrokes);
  }

  public IKeyStroke getKeyStroke(final String name) {
    final String presentation = keyStrokes.get(name);
    if (presentation == null) {
      return null;
    }
    return new IKeyStroke() {
      public String getName() {
        return name;
      }

      public String getPresentation() {
        return presentation;
      }
    };
  }
}
