package com.jetbrains.installer.util;

import com.jetbrains.service.util.DeleteFileVisitor;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility class for converting files or folders.
 * Each conversion request is set like "from" - "to".
 * "from" or "to" may represent file or folder and shouldn't be equal to affected FS root (like "/" or "D:\" etc.)
 * All provided conversion rules are performed simultaneously. This means that converter analyses rules and performs
 * converting so that rules are not affected by each other.
 * While analyzing file tree depth-first approach is used which means that for example file "/foo/bar/baz/somefile"
 * will be converted before file "/foo/bar/baz" or folder "/foo/bar".
 */
public class TreeConverter {

  private static final Logger LOG = LoggerFactory.getLogger(TreeConverter.class.getName());

  /**
   * Keyed by absolute source path in reverse natural order, so a deeper path such as "/a/b/c" is
   * iterated before its ancestor "/a/b".
   */
  private TreeMap<Path, Path> rules = new TreeMap<>(new ChildrenFirstPathComparator());

  /**
   * Creates TreeConverter instance out from rules that are stored as a pairs source path with corresponding destination path.
   * If destination path is null, all files and folders under source path should be deleted.
   *
   * @param rules {@link Map} to apply.
   * @throws IllegalArgumentException if wrong source or destination path is provided.
   */
  public TreeConverter(@NotNull Map<Path, Path> rules) {
    for (Path sourcePath : rules.keySet()) {
      Path destinationPath = rules.get(sourcePath);
      if (destinationPath != null) {
        // Checked before making the path absolute, so a relative name like "x" passes here because
        // it has no parent yet but still gets one once resolved.
        if (destinationPath.getParent() == null) { // destinationPath is filesystem root like "/" or "D:\"
          throw new IllegalArgumentException(String.format("Cannot use file system root as destination path in the rule: '%s'", destinationPath));
        }
        destinationPath = destinationPath.toAbsolutePath();
      }
      // Duplicate keys that resolve to the same absolute path collapse into one entry, and the
      // last one put wins.
      sourcePath = sourcePath.toAbsolutePath();
      if (sourcePath.getParent() == null) { // srcPath is filesystem root like "/" or "D:\"
        throw new IllegalArgumentException(String.format("Cannot use file system root as source path in the rule: '%s'", sourcePath));
      }
      this.rules.put(sourcePath, destinationPath);
    }
  }

  /**
   * Converting files and folders one by one with 2 basic scenarios: deleting file/folder or moving file/folder.
   * Sources with a destination are first moved to temporary paths, then moved from there to their destinations.
   *   If there are conflicts during moving files/folders IllegalStateException is thrown.
   * @throws IOException in case if it is impossible to delete or move file/folder
   * @throws IllegalStateException if it is impossible to perform conversion with set rules
   */
  public void convert() throws IOException {
    // Nothing is touched on disk when every source maps to itself; an empty rule set also counts
    // as equal.
    if (isEqualConversion()) {
      LOG.debug("Skipping equivalent conversion with the following rules: " + rules.toString());
      return;
    }
    // sorting conversion rules by destination path
    TreeMap<Path, Path> inverseConversionRules = new TreeMap<>(new ParentsFirstPathComparator());
    NavigableSet<Path> sourcePaths = rules.navigableKeySet();
    for (Path sourcePath : sourcePaths) {
      Path destinationPath = rules.get(sourcePath);
      if (destinationPath != null) {
        destinationPath = destinationPath.toAbsolutePath();
        // Two sources aimed at the same absolute destination are rejected before any file is
        // moved.
        if (inverseConversionRules.get(destinationPath) != null) {
          throw new IllegalStateException(String.format("Collision: at least 2 paths converted to the same destination '%s'", destinationPath));
        }
        inverseConversionRules.put(destinationPath, sourcePath);
      }
    }
    NavigableSet<Path> destinationPaths = inverseConversionRules.navigableKeySet();
    // tmp path (value) for source path (key)
    TreeMap<Path, Path> sourcePathToTmpPathRule = new TreeMap<>(new ChildrenFirstPathComparator());
    // Going in the depth-first order through rules (entire resource or its parent folder are selected as tmp space).
    for (Path sourcePath : sourcePaths) {
      // The temp copy is placed inside the outermost enclosing source, or enclosing destination,
      // so it lives in a tree this conversion already rewrites.
      Path currentTmpSpace = sourcePath; // start root field
      Path destinationPath = rules.get(sourcePath);
      if (destinationPath != null) {
        // if root field is contained in sourcePaths, make it actual root folder and recalc sourcePaths based on new currentTmpSpace
        SortedSet<Path> sublistToCheckForParent = sourcePaths.tailSet(currentTmpSpace);
        boolean foundNewParent = true;
        // Repeats until no ancestor is left, so a chain like "/a/b/c" to "/a/b" to "/a" ends at
        // the outermost source.
        while (foundNewParent) {
          foundNewParent = false;
          for (Path pathFromSublist : sublistToCheckForParent) {
            if (!currentTmpSpace.equals(pathFromSublist) && currentTmpSpace.startsWith(pathFromSublist)) {
              currentTmpSpace = pathFromSublist;
              sublistToCheckForParent = sourcePaths.tailSet(currentTmpSpace);
              foundNewParent = true;
              break;
            }
          }
        }
        // if created parent is contained in destinationPaths, parent becomes actual
        for (Path pathFromDestinationPaths : destinationPaths) {
          // Destinations are walked parents first, so the last match is the deepest destination
          // that contains the temp space.
          if (currentTmpSpace.startsWith(pathFromDestinationPaths)) {
            currentTmpSpace = pathFromDestinationPaths;
          }
        }
        /* if found parent is file (this is the case if both conflicting paths point to files like "/foo/bar" and "/foo/bar/baz"),
         * then its parent folder becomes actual root field.
         */
        if (Files.isRegularFile(currentTmpSpace)) {
          // A temp name cannot be resolved under a regular file, so its folder is used instead.
          currentTmpSpace = currentTmpSpace.getParent();
        }
        // The random suffix keeps temp names from clashing with existing entries or with each
        // other, e.g. "bar.tmp_<uuid>".
        Path tmpPath = currentTmpSpace.resolve(sourcePath.getFileName() + ".tmp_" + UUID.randomUUID());
        sourcePathToTmpPathRule.put(sourcePath, tmpPath);
        Files.createDirectories(tmpPath.getParent());
        // Temp paths created so far are excluded, so a later move of an ancestor source does not
        // pick up temp data already stashed under it.
        moveOrCopyAndDelete(sourcePath, tmpPath, sourcePathToTmpPathRule.values());
      }
      else {
        // Temp paths already under this source survive the delete, which is why sources are
        // processed children first.
        deleteFileOrFolder(sourcePath, sourcePathToTmpPathRule.values());
      }
    }
    // moving files from tmp folders to final destination
    for (Path destinationPath : destinationPaths) {
      Path sourcePath = inverseConversionRules.get(destinationPath);
      Path tmpPath = sourcePathToTmpPathRule.get(sourcePath);
      if (Files.exists(destinationPath)) {
        if (Files.isDirectory(tmpPath)) {
          if (Files.isDirectory(destinationPath)) {
            // check destination exists and folder
            // if destination folder empty => move contents of tmp folder into it and delete tmp folder
            if (isEmptyDirectory(destinationPath, sourcePathToTmpPathRule.values())) {
              try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpPath)) {
                for (Path child : stream) {
                  Path sourceChild;
                  // A directory stream may yield absolute entries; making them relative lets the
                  // same name be resolved under both roots.
                  if (child.isAbsolute()) {
                    Path relativizedChild = tmpPath.relativize(child);
                    sourceChild = relativizedChild;
                  }
                  else {
                    sourceChild = child;
                  }
                  moveOrCopyAndDelete(tmpPath.resolve(sourceChild), destinationPath.resolve(sourceChild));
                }
                // This succeeds only if every child was moved out; a leftover entry makes it
                // throw.
                Files.deleteIfExists(tmpPath);
              }
            }
            else {
              String message = String.format("Collision: directory '%s' ('%s') cannot be moved, destination '%s' exists and it is not empty directory",
                tmpPath, sourcePath, destinationPath);
              throw new IllegalStateException(message);
            }
          }
          else {
            String message = String.format("Collision: directory '%s' ('%s') cannot be moved, destination '%s' exists", tmpPath, sourcePath,
              destinationPath);
            throw new IllegalStateException(message);
          }
        }
        else {
          String message = String.format("Collision: file '%s' ('%s') cannot be moved, destination '%s' exists", tmpPath, sourcePath,
            destinationPath);
          throw new IllegalStateException(message);
        }
      }
      else {
        // If the destination has no parent this fails, but the constructor rejects filesystem
        // roots.
        Files.createDirectories(destinationPath.getParent());
        moveOrCopyAndDelete(tmpPath, destinationPath);
      }
    }
    // deleting sources if source directories are not reused as destinations, but do not delete references to mount points
    for (Path sourcePath : sourcePaths) {
      // The source is removed only when it is an empty directory. A mount point or a folder reused
      // as a destination is kept, and the source's contents were already moved or deleted above.
      if (Files.exists(sourcePath) && Files.isDirectory(sourcePath) && isEmptyDirectory(sourcePath, null)
        && !isMountPoint(sourcePath) && !destinationPaths.contains(sourcePath)) {
        Files.deleteIfExists(sourcePath);
      }
    }
  }

  /**
   * Check if this converter can be used to simply keep all the paths as-is.
   *
   * @return true if all rules are the same.
   */
  boolean isEqualConversion() {
    for (Path sourcePath : rules.navigableKeySet()) {
      if (!sourcePath.equals(rules.get(sourcePath))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Recursively deleting files/folders except excluded paths.
   *
   * @param srcPath    path to be deleted, could be a folder.
   * @param exclusions {@link Collection} of paths (exception list) to be excluded.
   * @throws IOException in case of deleting errors
   */
  private void deleteFileOrFolder(@NotNull Path srcPath, @Nullable Collection<Path> exclusions) throws IOException {
    // A directory is deleted either wholly or child by child; a file is removed directly, and a
    // missing path is ignored.
    if (Files.isDirectory(srcPath)) {
      if (isMountPoint(srcPath)) { // could be the case if another filesystem is mounted under srcPath
        // Walking into a mounted filesystem would try to remove the mount directory itself, so
        // only its contents are deleted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(srcPath, getExclusionsFilter(exclusions))) {
          for (Path child : stream) {
            deleteFileOrFolder(child, exclusions);
          }
        }
      }
      else {
        Files.walkFileTree(srcPath, new DeleteFileVisitor(exclusions));
      }
    }
    else { // srcPath is a file
      Files.deleteIfExists(srcPath);
    }
  }

  /**
   * Moving file or folder, falling back to copying and deleting if the move fails.
   *
   * @param srcPath  a {@link Path} to file or folder to be copied.
   * @param destPath a {@link Path} to destination of file or folder.
   * @throws IOException in case of copying or deleting errors
   */
  private void moveOrCopyAndDelete(@NotNull Path srcPath, @NotNull Path destPath) throws IOException {
    moveOrCopyAndDelete(srcPath, destPath, null);
  }

  /**
   * Recursively moving file(s) or directory except excluded paths.
   * Always creates absent directories.
   *
   * @param srcPath    a {@link Path} to file or folder to be copied.
   * @param destPath   a {@link Path} to destination of file or folder.
   * @param exclusions {@link Collection} of paths (exception list) to be excluded.
   * @throws IOException in case of copying or deleting errors
   */
  private void moveOrCopyAndDelete(@NotNull Path srcPath, @NotNull Path destPath, @Nullable final Collection<Path> exclusions) throws IOException {
    // A mount point cannot be moved as a unit, so its entries are moved one by one into a freshly
    // created destination.
    if (isMountPoint(srcPath)) {
      Files.createDirectories(destPath);
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(srcPath, getExclusionsFilter(exclusions))) {
        for (Path child : stream) {
          Path sourceChild;
          if (child.isAbsolute()) {
            Path relativizedChild = srcPath.relativize(child);
            sourceChild = relativizedChild;
          }
          else {
            sourceChild = child;
          }
          moveOrCopyAndDelete(srcPath.resolve(sourceChild), destPath.resolve(sourceChild));
        }
      }
      return;
    }
    try {
      // Moving a folder into its own subtree is impossible, so each child is moved separately. For
      // example "/a" to "/a/x" moves "/a/b" to "/a/x/b".
      if (!destPath.equals(srcPath) && destPath.startsWith(srcPath)) {
        if (Files.isDirectory(srcPath)) {
          Files.createDirectories(destPath);
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(srcPath, getExclusionsFilter(exclusions))) {
          for (Path child : stream) {
            Path sourceChild;
            if (child.isAbsolute()) {
              Path relativizedChild = srcPath.relativize(child);
              sourceChild = relativizedChild;
            }
            else {
              sourceChild = child;
            }
            moveOrCopyAndDelete(srcPath.resolve(sourceChild), destPath.resolve(sourceChild));
          }
        }
      }
      else {
        Files.createDirectories(destPath.getParent());
        // Fails with DirectoryNotEmptyException when a non-empty directory has to cross
        // filesystems; that case is handled below.
        Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (DirectoryNotEmptyException e) {
      LOG.debug(String.format("Cannot move %s to %s because of DirectoryNotEmptyException. Will try to copy and delete method.", srcPath, destPath));
      // Copying skips targets that already exist, so files already present at the destination are
      // kept rather than overwritten.
      Files.walkFileTree(srcPath, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException {
          final Path targetDirectory = destPath.resolve(srcPath.relativize(directory));
          if (!Files.exists(targetDirectory)) {
            Files.copy(directory, targetDirectory, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          final Path targetFile = destPath.resolve(srcPath.relativize(file));
          if (!Files.exists(targetFile)) {
            Files.copy(file, destPath.resolve(srcPath.relativize(file)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
          }
          return FileVisitResult.CONTINUE;
        }
      });
      // The source tree is deleted only after the whole copy has finished.
      Files.walkFileTree(srcPath, new DeleteFileVisitor()); // removing source files after copying
    }
  }

  /**
   * Checks if path is a mount point to another filesystem.
   *
   * @param directory the path to the file
   * @return {@code true} if path points to folder in different filesystem
   * @throws IOException if an I/O error occurs
   */
  private boolean isMountPoint(@NotNull Path directory) throws IOException {
    final Path parent = directory.getParent();
    // A directory with no parent is always treated as a mount point; otherwise the result compares
    // its file store with its parent's.
    return Files.isDirectory(directory) && (parent == null || !Files.getFileStore(directory).equals(Files.getFileStore(parent)));
  }

  /**
   * Checks if {@link Path} is a folder that contains no files except excluded folders or files.
   *
   * @param dir path to check
   * @return {@code true} if given folder doesn't contain files or folders
   * @throws IOException if an I/O error occurs
   */
  private static boolean isEmptyDirectory(@NotNull Path dir, @Nullable Collection<Path> exclusions) throws IOException {
    DirectoryStream.Filter<Path> filter = getExclusionsFilter(exclusions);
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
      // The filter is applied before iteration, so excluded entries never count as content.
      return !stream.iterator().hasNext();
    }
  }

  /**
   * Creates {@link DirectoryStream.Filter} from {@link Collection} of files/folder to be excluded.
   *
   * @param exclusions {@link Collection} of paths (exception list) to be excluded.
   * @return {@link DirectoryStream.Filter}
   */
  @NotNull
  private static DirectoryStream.Filter<Path> getExclusionsFilter(@Nullable final Collection<Path> exclusions) {
    return new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path pathname) {
        // Matching uses Path equality, so excluded entries must have the same form as the stream's
        // entries (for example, absolute versus relative).
        return (exclusions == null || !exclusions.contains(pathname));
      }
    };
  }

  /**
   * These comparators are used to minimize the path conflicts during conversion.
   */
  public static class ChildrenFirstPathComparator implements Comparator<Path> {
    @Override
    public int compare(Path o1, Path o2) {
      if (o1 == null || o2 == null) {
        throw new NullPointerException("Paths must not be null.");
      }
      o1 = o1.toAbsolutePath();
      o2 = o2.toAbsolutePath();
      // Both paths are made absolute first, so relative and absolute spellings of one location
      // compare as equal.
      return -o1.compareTo(o2);
    }
  }

  /**
   * These comparators are used to minimize the path conflicts during conversion.
   */
  public static class ParentsFirstPathComparator implements Comparator<Path> {
    @Override
    public int compare(Path o1, Path o2) {
      if (o1 == null || o2 == null) {
        throw new NullPointerException("Paths must not be null.");
      }
      o1 = o1.toAbsolutePath();
      o2 = o2.toAbsolutePath();
      return o1.compareTo(o2);
    }
  }
}
