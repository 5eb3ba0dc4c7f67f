/*
 * Declares a single-method predicate that decides whether a path is accepted.
 */
package com.jetbrains.installer.util;

import java.nio.file.Path;

public interface PathFilter {
  /**
   * Returns true when the given path passes this filter.
   */
  boolean accept(Path path);
}
