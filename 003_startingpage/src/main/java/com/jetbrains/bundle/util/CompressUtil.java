/*
 * Unpacks a zip or gzip-compressed tar archive into a folder. Each public method opens the file as
 * a stream of entries and passes it to one shared loop. That loop writes each entry under the
 * normalized target root, creating parent folders and overwriting existing files.
 */
package com.jetbrains.bundle.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Unpacks backup archives; an entry that would land outside the target folder is refused.
 */
public final class CompressUtil {
  private CompressUtil() {
  }

  public static void uncompressZip(Path archive, Path targetFolder) throws IOException {
    try (InputStream in = new BufferedInputStream(Files.newInputStream(archive));
         ArchiveInputStream entries = new ZipArchiveInputStream(in)) {
      extract(entries, targetFolder);
    }
  }

  public static void uncompressTarGz(Path archive, Path targetFolder) throws IOException {
    // The gzip layer is decoded first, and the result is then read as a tar.
    try (InputStream in = new GzipCompressorInputStream(new BufferedInputStream(Files.newInputStream(archive)));
         ArchiveInputStream entries = new TarArchiveInputStream(in)) {
      extract(entries, targetFolder);
    }
  }

  private static void extract(ArchiveInputStream entries, Path targetFolder) throws IOException {
    // The root is normalized as well, so the startsWith check compares normalized paths on both
    // sides, even for a target given as a/./b.
    Path root = targetFolder.toAbsolutePath().normalize();
    Files.createDirectories(root);
    ArchiveEntry entry;
    while ((entry = entries.getNextEntry()) != null) {
      Path target = root.resolve(entry.getName()).normalize();
      // An entry named ../x normalizes to a sibling of root and fails here. This aborts the
      // extraction, and entries written before it stay on disk.
      if (!target.startsWith(root)) {
        throw new IOException("Archive entry outside the target folder: " + entry.getName());
      }
      if (entry.isDirectory()) {
        Files.createDirectories(target);
      } else {
        Files.createDirectories(target.getParent());
        // Only the current entry's bytes are copied, because the archive stream reports end of
        // data at each entry's end until getNextEntry is called.
        Files.copy(entries, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
