/*
 * Lists the entries that could complete a partly typed path. getPathInfo splits the input into an
 * existing directory to list and a name prefix to filter by. If that directory is missing, it
 * falls back to the nearest existing ancestor with no prefix, and if nothing usable is found it
 * returns only the file system roots. The constructor reads the roots and validates the directory.
 * It then filters entries by prefix, file visibility and suffix pattern, marks directories with a
 * trailing separator and sorts directories first. Every name comparison follows the operating
 * system's case sensitivity.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOCase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

public class PathInfo {

  /**
   * Case rule taken from the operating system by commons-io: sensitive on Unix-like systems,
   * insensitive on Windows. It drives prefix matching, the suffix pattern and sorting.
   */
  private static final IOCase IO_CASE = IOCase.SYSTEM;

  public static final String FILE_SEPARATOR = File.separator;

  private boolean isAbsolutePath = false;
  /**
   * Set only when a directory was listed; stays null in the roots-only and prefix-only results.
   * parent is also null when the listed directory is itself a root.
   */
  private String path = null;
  private String parent = null;
  /**
   * Entry names only, not full paths. Directories carry a trailing separator, which sortChildren
   * relies on to put them first.
   */
  private List<String> children = new ArrayList<String>();
  private List<String> roots = new ArrayList<String>();
  private int numOfRoots = 0;

  /**
   * @param pathString     - partial path  - like '/usr/tmp/wi'
   * @param showFiles      - true to include files
   * @param fileExtensions - file list filter rule (OR-ed)
   * @return PathInfo object
   * @throws IOException
   */
  public static PathInfo getPathInfo(@Nullable String pathString, boolean showFiles, final String... fileExtensions) throws IOException {
    String regExp = buildSuffixRegExp(fileExtensions);
    if (pathString == null) {
      return new PathInfo(null, null, showFiles, regExp);
    }

    Path path = Paths.get(pathString);

    // A relative input is treated as a bare prefix matched against root names; on Windows, for
    // example, "c" selects the root C:\.
    if (!path.isAbsolute()) {
      return new PathInfo(null, pathString, showFiles, regExp);
    }

    Path parent = path;
    String prefix = null;
    // Without a trailing separator the last segment is still being typed. "/usr/tmp/wi" lists
    // "/usr/tmp" filtered by prefix "wi", while "/usr/tmp/" lists all of "/usr/tmp".
    if (!pathString.endsWith(FILE_SEPARATOR)) {
      parent = path.getParent();
      prefix = path.getFileName().toString();
    }

    if (Files.exists(parent)) {
      Path normalizedPath = normalizePath(parent);
      if (Files.isDirectory(normalizedPath)) {
        return new PathInfo(normalizedPath, prefix, showFiles, regExp);
      }
    }
    // The parent is missing or not a directory, so the nearest existing ancestor is listed without
    // the prefix, because the prefix no longer belongs to that directory. A null result falls
    // through to the roots-only case.
    parent = getExistingNormalizedParentDirectory(parent);
    return new PathInfo(parent, null, showFiles, regExp);
  }

  /**
   * Walks upward starting from the parent of the given path, not the path itself. It returns the
   * first ancestor that exists and is a directory after normalisation, or null once the root is
   * passed.
   */
  @Nullable
  private static Path getExistingNormalizedParentDirectory(@NotNull final Path path) {
    Path parent = path.getParent();
    if (parent == null) return null;

    do {
      if (Files.exists(parent)) {
        Path normalizedParent = normalizePath(parent);
        if (Files.isDirectory(normalizedParent)) {
          return normalizedParent;
        }
      }

      parent = parent.getParent();
    } while (parent != null);

    return null;
  }

  /**
   * Builds one pattern accepting a name that ends in any suffix, each quoted literally: {".txt",
   * ".log"} gives .*(\Q.txt\E|\Q.log\E)$. Null input means no filtering, and empty entries are
   * skipped.
   */
  private static String buildSuffixRegExp(String[] extensions) {
    if (extensions == null) return null;
    StringBuilder regExpString = new StringBuilder(".*(");
    for (int i = 0; i < extensions.length; i++) {
      String extension = extensions[i];
      if (StringUtils.isEmpty(extension)) continue;
      String quotedSuffix = Pattern.quote(extension);
      if (i > 0) {
        regExpString.append("|");
      }
      regExpString.append(quotedSuffix);
    }
    regExpString.append(")$");
    return regExpString.toString();
  }

  /**
   * When directoryPath is given it must be absolute, exist and be a directory, otherwise
   * IllegalArgumentException is thrown. When it is null the result holds the roots, plus the roots
   * matching prefix as children.
   */
  public PathInfo(@Nullable Path directoryPath, @Nullable final String prefix, final boolean showFiles, @Nullable String filesFilterRegExp)
    throws IOException {

    Iterable<Path> rootPaths = FileSystems.getDefault().getRootDirectories();
    for (Path rootPath : rootPaths) {
      roots.add(rootPath.toAbsolutePath().toString());
    }
    numOfRoots = roots.size();

    // With no roots the object keeps its defaults, including isAbsolutePath false.
    if (numOfRoots == 0) return;

    if (directoryPath == null) {
      // directory not defined, prefix only partially defined
      if (prefix != null) {
        // Starts from whether the prefix itself is absolute. Any root it matches makes it absolute
        // and is offered as a child ending in a separator, so a following request lists inside it.
        isAbsolutePath = Paths.get(prefix).isAbsolute();
        for (String root : roots) {
          if (isItemMatches(root, prefix)) {
            isAbsolutePath = true;
            String rootAsDirectory = root.endsWith(FILE_SEPARATOR) ? root : root + FILE_SEPARATOR;
            children.add(rootAsDirectory);
          }
        }
      }
      else {
        isAbsolutePath = true;
      }
      return;
    }

    // build sub directories list
    isAbsolutePath = directoryPath.isAbsolute();
    if (!isAbsolutePath) {
      throw new IllegalArgumentException("Path must be absolute! " + directoryPath);
    }
    if (!Files.exists(directoryPath)) {
      throw new IllegalArgumentException("Path does not exist! " + directoryPath);
    }
    if (!Files.isDirectory(directoryPath)) {
      throw new IllegalArgumentException("Path must be directory! " + directoryPath);
    }
    path = directoryPath.toString();
    parent = directoryPath.getParent() == null ? null : directoryPath.getParent().toString();
    Path normalizedDirectoryPath = normalizePath(directoryPath);

    Pattern pattern = null;
    if (filesFilterRegExp != null) {
      // The suffix pattern follows the same OS case rule as names, so on Windows a file ending
      // ".TXT" passes a ".txt" filter.
      if (!IO_CASE.isCaseSensitive()) {
        pattern = Pattern.compile(filesFilterRegExp, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      }
      else {
        pattern = Pattern.compile(filesFilterRegExp);
      }
    }

    // use final variable to access them from anonymous inner class
    final Pattern filesFilterPattern = pattern;

    DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
      @Override
      public boolean accept(Path entry) throws IOException {
        Path normalizedPath = normalizePath(entry);
        // When files are hidden, anything that is not a directory after following links is
        // dropped.
        if (!showFiles && !Files.isDirectory(normalizedPath)) return false;
        String fileNameString = entry.getFileName().toString();
        if (prefix != null && !isItemMatches(fileNameString, prefix)) return false;
        // Only regular files face the suffix pattern; directories and other entries pass once
        // visibility and prefix allow them.
        if (showFiles && Files.isRegularFile(normalizedPath) && filesFilterPattern != null) {
          Matcher matcher = filesFilterPattern.matcher(fileNameString);
          return matcher.matches();
        }
        return true;
      }
    };

    // If opening the directory is denied, the exception is swallowed and the object keeps path and
    // parent with no children.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(normalizedDirectoryPath, filter)) {
      for (Path item : stream) {
        String itemName = item.getFileName().toString();
        // The separator is decided on the resolved target, so a link to a directory is shown as a
        // directory.
        if (Files.isDirectory(normalizePath(normalizedDirectoryPath.resolve(item)))) {
          itemName += FILE_SEPARATOR;
        }
        children.add(itemName);
      }
      sortChildren();
    } catch (AccessDeniedException | SecurityException ignore) {
    }
  }

  /**
   * Trims every trailing separator and appends exactly one: "/a/b//" gives "/a/b/", "/" stays "/",
   * and null stays null.
   */
  public static String ensureEndsAsDir(@Nullable String dirString) {
    if (dirString == null) return null;

    return StringUtils.trimTrailingCharacter(dirString, File.separatorChar) + File.separatorChar;
  }

  private void sortChildren() {
    Collections.sort(children, new Comparator<String>() {
      @Override
      public int compare(String name1, String name2) {
        if (name1.endsWith(FILE_SEPARATOR) && !name2.endsWith(FILE_SEPARATOR)) {
          // directories first
          return -1;
        }
        else if (!name1.endsWith(FILE_SEPARATOR) && name2.endsWith(FILE_SEPARATOR)) {
          // files after
          return 1;
        }
        else {
          // if file is file or directory is directory than depends on OS case
          return IO_CASE.checkCompareTo(name1, name2);
        }
      }
    });
  }

  private boolean isItemMatches(@NotNull String itemName, @Nullable String prefix) {
    // null prefix will not match anything
    if (prefix == null) return false;
    // Uses the OS case rule, so on Windows the prefix "pro" matches "Program Files".
    return IO_CASE.checkStartsWith(itemName, prefix);
  }

  /**
   * Resolves to the canonical real path, following links. On an IOException, for example when the
   * path is missing, it returns the input unchanged, so the result need not exist.
   */
  @NotNull
  private static Path normalizePath(@NotNull Path path) {
    try {
      return Paths.get(path.toFile().getCanonicalPath()).toRealPath();
    } catch (IOException ignore) {
    }
    return path;
  }

  public String getPath() {
    return path;
  }

  /**
   * Serialised as "separator" so the client can split and build paths for this platform.
   */
  @SuppressWarnings("unused")
  @JsonProperty("separator")
  public String getSeparator() {
    return FILE_SEPARATOR;
  }

  public List<String> getChildren() {
    return children;
  }

  public String getParent() {
    return parent;
  }

  public int getNumOfRoots() {
    return numOfRoots;
  }

  public List<String> getRoots() {
    return roots;
  }

  public boolean isAbsolutePath() {
    return isAbsolutePath;
  }

}
