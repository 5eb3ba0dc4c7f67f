// Stand-in for the language workbench's tuples runtime's MultiTuple: makes tuples.
package jetbrains.mps.baseLanguage.tuples.runtime;

public final class MultiTuple {
  private MultiTuple() {
  }

  public static <T0, T1> Tuples._2<T0, T1> from(final T0 first, final T1 second) {
    return new Tuples._2<T0, T1>() {
      public T0 _0() {
        return first;
      }

      public T1 _1() {
        return second;
      }
    };
  }
}
