// Stand-in for the web runtime's ResponseFactory: the command responses a template component sends the browser.
// A JavaScript eval response is the script that the browser runs.
package jetbrains.mps.webr.runtime.requestProcessor;

public final class ResponseFactory {
  private static final ResponseFactory JS = new ResponseFactory();

  private ResponseFactory() {
  }

  public static ResponseFactory getJsResponseFactory() {
    return JS;
  }

  public String getEvalResponse(String script) {
    return script;
  }
}
