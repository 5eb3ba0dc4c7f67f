// Stand-in for the web runtime's UserOS: the operating system a browser runs on.
package jetbrains.mps.webr.runtime.util;

public enum UserOS {
  WINDOWS, MACINTOSH, LINUX, OTHER
}
