// Stand-in for the language workbench's tuples runtime's Tuples: the tuple types of generated code.
package jetbrains.mps.baseLanguage.tuples.runtime;

public final class Tuples {
  private Tuples() {
  }

  /** A pair. */
  public interface _2<T0, T1> {
    T0 _0();

    T1 _1();
  }
}
