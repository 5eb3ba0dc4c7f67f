// Stand-in for the language workbench's closures runtime's _FunctionTypes: the function types that generated code passes around.
package jetbrains.mps.baseLanguage.closures.runtime;

public final class _FunctionTypes {
  private _FunctionTypes() {
  }

  /** A function of one argument that returns nothing. */
  public interface _void_P1_E0<P1> {
    void invoke(P1 p1);
  }

  /** A function of one argument that returns a value. */
  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p1);
  }
}
