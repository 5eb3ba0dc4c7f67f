// Stand-in for the web runtime's ClasspathUrlGetter: names a script on the classpath that a page links.
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

public class ClasspathUrlGetter {
  private String resourcePath;

  public void setResourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
  }
}
