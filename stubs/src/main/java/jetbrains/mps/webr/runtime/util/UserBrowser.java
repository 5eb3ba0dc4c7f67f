// Stand-in for the web runtime's UserBrowser: the browser that sends the request.
package jetbrains.mps.webr.runtime.util;

public enum UserBrowser {
  INTERNET_EXPLORER, OTHER
}
