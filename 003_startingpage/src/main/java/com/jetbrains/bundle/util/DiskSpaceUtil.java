package com.jetbrains.bundle.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Sizes of folders and archives, and the free space where a folder is or will be.
 */
public final class DiskSpaceUtil {
  private DiskSpaceUtil() {
  }

  /**
   * The usable space of the partition that holds the path, or would hold it: a path that does not
   * exist yet is measured at its nearest existing parent.
   */
  public static long getAvailableSpace(Path path) throws IOException {
    Path existing = path.toAbsolutePath();
    // For /data/new/sub where only /data exists, /data's file store is measured.
    while (existing != null && !Files.exists(existing)) {
      existing = existing.getParent();
    }
    // Only when even the root of the path does not exist.
    if (existing == null) {
      throw new IOException("No existing parent of " + path);
    }
    return Files.getFileStore(existing).getUsableSpace();
  }

  /**
   * Sums the sizes of regular files only; folders add nothing. A file that cannot be visited makes
   * the walk throw.
   */
  public static long getDirectorySize(Path dir) throws IOException {
    final AtomicLong size = new AtomicLong();
    Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        size.addAndGet(attrs.size());
        return FileVisitResult.CONTINUE;
      }
    });
    return size.get();
  }

  /**
   * Reads the whole archive through, so it takes as long as unpacking without writing.
   */
  public static long getZipUncompressedSize(Path archive) throws IOException {
    try (InputStream in = new BufferedInputStream(Files.newInputStream(archive))) {
      return getUncompressedSize(new ZipArchiveInputStream(in));
    }
  }

  public static long getTarGzUncompressedSize(Path archive) throws IOException {
    try (InputStream in = new GzipCompressorInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
      return getUncompressedSize(new TarArchiveInputStream(in));
    }
  }

  /**
   * E.g. "512 B", "1.5 KB", "2.0 GB".
   */
  public static String getHumanSizeString(long bytes) {
    // Negative values also land here, e.g. "-5 B".
    if (bytes < 1024) {
      return bytes + " B";
    }
    // The power of 1024 at or below bytes. 1536 gives unit 1, so 1536 / 1024 = "1.5 KB". A long
    // never exceeds unit 6, "E".
    int unit = (int) (Math.log(bytes) / Math.log(1024));
    return String.format("%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
  }

  /**
   * Reads every entry, since a zip read as a stream does not always know an entry's size before
   * reading it.
   */
  private static long getUncompressedSize(ArchiveInputStream entries) throws IOException {
    // The sum of bytes actually read from every file entry, not the sizes the headers declare.
    long size = 0;
    byte[] buffer = new byte[65536];
    ArchiveEntry entry;
    while ((entry = entries.getNextEntry()) != null) {
      if (!entry.isDirectory()) {
        int read;
        while ((read = entries.read(buffer)) != -1) {
          size += read;
        }
      }
    }
    return size;
  }
}
