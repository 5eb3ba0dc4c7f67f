// Stand-in for the bundle platform's DeleteFileVisitor: deletes a file tree, keeping the paths
// given as exclusions (and the folders that hold them).
package com.jetbrains.service.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;

public class DeleteFileVisitor extends SimpleFileVisitor<Path> {
  private final Collection<Path> exclusions;

  public DeleteFileVisitor() {
    this(Collections.<Path>emptyList());
  }

  public DeleteFileVisitor(Collection<Path> exclusions) {
    this.exclusions = exclusions == null ? Collections.<Path>emptyList() : exclusions;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    return exclusions.contains(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    if (!exclusions.contains(file)) {
      Files.delete(file);
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
    if (e != null) {
      throw e;
    }
    try (java.util.stream.Stream<Path> rest = Files.list(dir)) {
      if (!rest.findAny().isPresent()) {
        Files.delete(dir);
      }
    }
    return FileVisitResult.CONTINUE;
  }
}
