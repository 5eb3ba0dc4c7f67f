/*
 * Validates an upgrade source (a backup archive, an uncompressed backup or an old installation
 * directory), prepares it for reading, extracts settings from it and copies its configuration and
 * data into the new installation. Callers use detectType or validate first: validate runs
 * checkPath, then prepares the location, unpacking archives into a temporary folder, and hands the
 * result to subclass hooks; extractSettings and prepareUpdate later take that prepared location.
 * Unpacked archives are memoised in a map keyed by a fingerprint of the archive's contents and
 * attributes, so validating an unchanged file again reuses one extraction, and clearTemporaryFiles
 * deletes those folders and drains the map. Subclasses supply the type-specific validation,
 * settings extraction and backup-based update. The shared helpers load property files, resolve
 * directories, check versions, permissions and disk space, and patch launcher configs.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.CompressUtil;
import com.jetbrains.bundle.util.DiskSpaceUtil;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.KeyStoreContent;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.HttpModeSettings;
import com.jetbrains.installer.model.blocks.HttpsModeSettings;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettingsContext;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.util.PathFilter;
import com.jetbrains.installer.util.TreeConverter;
import com.jetbrains.installer.validation.folder.impl.CleanDataFolderValidator;
import com.jetbrains.installer.validation.folder.impl.FolderWriteAccessValidator;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.DeleteFileVisitor;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;
import com.jetbrains.service.util.ssl.KeystoreUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

abstract class BaseUpgradeHelper implements BundleUpgradeHelper {
    /**
     * Named after the runtime subclass, so log lines show which concrete helper produced them.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    /**
     * Keystore location relative to a conf directory. extractKeystoreInfo resolves it against the
     * old conf dir, and ConfFileFilter uses it so that an existing keystore in the target is not
     * overwritten.
     */
    private static final Path DEFAULT_RELATIVE_ADDITIONAL_KEYSTORE_PATH =
            BundleEnvironment.getAdditionalKeystoreRelativePath();
    /**
     * Maps a content fingerprint of an archive to the future of its extraction. Storing futures
     * rather than results lets putIfAbsent in prepareAndCache pick one thread to unpack, while
     * other callers for the same archive wait on the same future. Entries whose extraction failed
     * are removed so a later call can retry, and clearTemporaryFiles removes the rest.
     */
    private final ConcurrentMap<PathKey, Future<PrepareResult>> cache =
            new ConcurrentHashMap<PathKey, Future<PrepareResult>>();

    /**
     * Supplies the write-access check and the inaccessible-path error builders used by checkPath,
     * detectType and the permission checks.
     */
    @Autowired
    protected FolderWriteAccessValidator writeAccessValidator;
    /**
     * Source of fallback values for settings absent from old configs, reached through
     * getFromDefaultsIfNull.
     */
    @Autowired
    protected BundleDefaults bundleDefaults;
    /**
     * Holds the current product's name, versions, installation type, installation user and
     * directory; most branching on installation type reads it.
     */
    @Autowired
    protected WizardBackendConfig wizardBackendConfig;
    /**
     * Consulted only before data is copied to a different directory in prepareDataDir.
     */
    @Autowired
    CleanDataFolderValidator cleanDataFolderValidator;

    /**
     * Full validation of a source. Errors from every stage are collected in the result's
     * ValidationResult instead of being thrown; the only exception is a null type paired with a
     * non-null location. The location starts as the raw path and is replaced by the prepared one
     * as soon as preparation succeeds.
     */
    @Override
    @NotNull
    public UpgradeSourceValidationResult validate(@Nullable UpgradeSource.Type type, @Nullable String location) {
        UpgradeSourceValidationResult result = new UpgradeSourceValidationResult();
        String property = "sourceLocation";
        if (location == null) {
            result.getValidationResult().addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(property));
            return result;
        }
        // The raw path is recorded first, so that if preparation throws below, the result still
        // names the location the user entered.
        Path sourceLocation = Paths.get(location);
        result.setPreparedSourceLocation(sourceLocation);

        if (sourceLocation == null) {
            result.getValidationResult().addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(property));
            return result;
        }

        // A null type is accepted only together with a null location; callers are expected to get
        // the type from detectType first.
        if (type == null) {
            throw new IllegalArgumentException("Parameter type should be not null if location is not null");
        }
        // The existence, kind and extension checks run before any unpacking, so a bad path never
        // triggers an archive extraction.
        ValidationResult validationResult = checkPath(type, location);
        result.getValidationResult().updateFrom(validationResult);
        if (validationResult.hasErrors()) {
            return result;
        }

        try {
            // Each branch first turns the source into a readable directory, records it, and then
            // lets the subclass validate that directory, filling result.getProperties() with what
            // it reads. For archives the prepared location is a temporary folder. For the other
            // two kinds it is the source path itself, unless a subclass overrides the prepare
            // methods.
            switch (type) {
                case BACKUP_ARCHIVE:
                    Path preparedLocation = prepareBackupArchive(sourceLocation);
                    result.setPreparedSourceLocation(preparedLocation);
                    validateBackupDir(preparedLocation, result.getProperties(), property, type);
                    break;
                case BACKUP_UNCOMPRESSED:
                    preparedLocation = prepareBackupDir(sourceLocation);
                    result.setPreparedSourceLocation(preparedLocation);
                    validateBackupDir(preparedLocation, result.getProperties(), property, type);
                    break;
                case OLD_INSTALL_DIR:
                    preparedLocation = prepareOldInstallationDir(sourceLocation);
                    result.setPreparedSourceLocation(preparedLocation);
                    // The old-installation check also receives the unprepared path, so its
                    // messages can refer to what the user entered.
                    validateOldInstallationDir(preparedLocation, result.getProperties(), property, sourceLocation);
                    break;
                default:
                    validationResult.addError(ValidationError.UNSUPPORTED_UPGRADE_TYPE.toErrorInfo("type"));
                    break;
            }
        } catch (IOException e) {
            String message = String.format("Cannot validate upgrade source location: %s", e.toString());
            validationResult.addError(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR.toErrorInfo(Collections.<String, String>singletonMap("error", message),
                    property));
        } catch (UpgradeValidationException e) {
            validationResult.addError(e.getErrorInfo());
        }
        // Errors added after the first merge, from preparation or the subclass checks, reach the
        // returned result here.
        result.getValidationResult().updateFrom(validationResult);
        return result;
    }

    /**
     * Subclass hook. It throws UpgradeValidationException when the prepared old installation
     * cannot be used, and it receives the result's properties so it can record what it reads for
     * later extractSettings.
     */
    protected abstract void validateOldInstallationDir(@NotNull Path preparedLocation, @NotNull Properties extractedProperties, @NotNull String property, @NotNull Path sourceLocation) throws UpgradeValidationException;

    /**
     * Requires the data directory to exist as a directory, hold at least one entry, and pass both
     * the read and the write check. Each failure becomes an UpgradeValidationException carrying
     * the product, the directory and, when one is configured, the installation user. The source
     * location is made absolute only for the messages.
     */
    final void checkDataDirResolvedFromOldInstallationIsNotEmpty(@NotNull Path dataDir, @NotNull String property, @NotNull Path sourceLocation) throws UpgradeValidationException {
        String sourceLocationPathString = sourceLocation.toAbsolutePath().toString();
        String dataDirPathString = dataDir.toString();
        // A missing path and a path that is a plain file get the same "not exists" error.
        if (!Files.exists(dataDir) || !Files.isDirectory(dataDir)) {
            throw new UpgradeValidationException(constructNotAccessibleOrNotExistDataDirectoryFromOldInstallationError(dataDir,
                    String.format("Bundle data directory %s found from %s not exists", dataDirPathString,
                            sourceLocationPathString), property));
        } else {
            try {
                // An IOException from listing, for example on an unreadable directory, is caught
                // below and reported with its message.
                if (isEmptyDirectory(dataDir)) {
                    throw new UpgradeValidationException(constructNotAccessibleOrEmptyDataDirectoryFromOldInstallationError(dataDir,
                            String.format("Bundle data directory %s found from %s is empty", dataDirPathString, sourceLocationPathString), property));
                }
            } catch (Exception e) {
                throw new UpgradeValidationException(constructNotAccessibleOrEmptyDataDirectoryFromOldInstallationError(dataDir,
                        String.format("Cannot process bundle data directory %s found from %s: %s", dataDirPathString, sourceLocationPathString, e.getMessage()),
                        property));
            }
            // Reached only for an existing, non-empty directory.
            checkReadWritePermissions(dataDir, property);
        }
    }

    /**
     * Subclass hook shared by both backup kinds. checkPath calls it for uncompressed backups with
     * a throwaway Properties, and validate calls it again after preparation with the result's
     * properties.
     */
    protected abstract void validateBackupDir(@NotNull Path preparedLocation, @NotNull Properties extractedProperties, @NotNull String property, UpgradeSource.Type type) throws UpgradeValidationException;

    /**
     * Reads every matching entry of dir, without descending, into a list so the directory stream
     * is closed before returning. Entries come in whatever order the file system yields them. A
     * non-directory makes newDirectoryStream throw NotDirectoryException.
     */
    @NotNull
    final List<Path> listFilteredPaths(@NotNull Path dir, @NotNull final DirectoryStream.Filter<Path> filter) throws IOException {
        final List<Path> result = new ArrayList<Path>();
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter);
        // Holds the failure from iteration, so that a failing close is attached to it as
        // suppressed instead of replacing it.
        Throwable e = null;
        try {
            for (Path path : stream) {
                result.add(path);
            }
            return result;
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if(stream != null) {
                if(e != null) {
                    try {
                        stream.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    stream.close();
                }
            }

        }

    }

    /**
     * Same as listFilteredPaths without a filter: all immediate entries of dir, read eagerly, with
     * the stream closed before returning.
     */
    @NotNull final List<Path> listPaths(@NotNull Path dir) throws IOException {
        final List<Path> result = new ArrayList<Path>();

        DirectoryStream<Path> stream = Files.newDirectoryStream(dir);
        Throwable e = null;
        try {
            for (Path path : stream) {
                result.add(path);
            }
            return result;
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if(stream != null) {
                if(e != null) {
                    try {
                        stream.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    stream.close();
                }
            }

        }

    }


    /**
     * Outcome of preparing a source. Exactly one of the two fields is set: a prepared directory on
     * success or an ErrorInfo on failure. Cached futures yield instances of it.
     */
    class PrepareResult {
        private final Path preparedSourceLocation;
        private final ErrorInfo errorInfo;

        PrepareResult(@NotNull ErrorInfo errorInfo) {
            this.errorInfo = errorInfo;
            preparedSourceLocation = null;
        }

        PrepareResult(@NotNull Path preparedSourceLocation) {
            this.preparedSourceLocation = preparedSourceLocation;
            this.errorInfo = null;
        }

        /**
         * Null when the result carries an error.
         */
        Path getPreparedSourceLocation() {
            return preparedSourceLocation;
        }

        @Nullable
        ErrorInfo getErrorInfo() {
            return errorInfo;
        }
    }

    /**
     * Cache key for prepared sources, built from a fingerprint of the path's current state rather
     * than from its name alone. equals and hashCode both use only contentHashCode, so two keys
     * match when their fingerprints are equal. Editing, touching or changing the permissions of
     * the archive yields a different key and therefore a fresh extraction.
     */
    class PathKey {
        /**
         * Separate logger named after PathKey, used for attribute-read failures.
         */
        private final Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * The path as given, not normalised; it is returned by getPath and has no part in
         * equality.
         */
        private final Path path;
        /**
         * Fingerprint computed in the constructor. It is not final because the anonymous visitor
         * below folds each entry into it.
         */
        private int contentHashCode;

        /**
         * Only walking a directory tree can throw IOException here; a missing path is not an
         * error.
         */
        public PathKey(Path path) throws IOException {
            this.path = path;
            Path normalizedPath = getNormalizedPath(path);

            boolean exists = Files.exists(normalizedPath);
            boolean isDirectory = Files.isDirectory(normalizedPath);

            // Three cases: a missing path hashes its absolute normalised form, a file hashes its
            // own attributes, and a directory folds in every entry of its tree.
            if (!exists) {
                // if there is no file use its absolute path as hashcode
                contentHashCode = normalizedPath.toAbsolutePath().hashCode();
            } else if (!isDirectory) {
                // A single file contributes only its own attribute hash.
                contentHashCode = calculateHashCode(normalizedPath);
            } else {
                //recursively iterate through files
                FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        Objects.requireNonNull(dir);
                        Objects.requireNonNull(attrs);

                        // Entries are folded in walk order, starting from 0. For example, entries
                        // hashing to 3 and then 5 give 61*0+3 = 3 and then 61*3+5 = 188. The order
                        // therefore matters, and an added, removed or changed entry normally
                        // changes the result.
                        contentHashCode = 61 * contentHashCode + calculateHashCode(dir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Objects.requireNonNull(file);
                        Objects.requireNonNull(attrs);

                        contentHashCode = 61 * contentHashCode + calculateHashCode(file);
                        return FileVisitResult.CONTINUE;
                    }
                };
                // The whole tree is traversed, so building a key for a large directory costs a
                // full walk that touches every entry's attributes.
                Files.walkFileTree(normalizedPath, fileVisitor);

            }
        }

        /**
         * Resolves the path to its canonical, link-free form, so that different spellings of the
         * same file, or links to it, give the same fingerprint. If either step fails, for example
         * because the file does not exist, the path is used as given.
         */
        Path getNormalizedPath(Path path) {
            Path normalizedPath = path;
            try {
                File file = path.toFile();
                Path canonicalPath = Paths.get(file.getCanonicalPath());
                //get the real path (if symlink is provided it will be resolved)
                normalizedPath = canonicalPath.toRealPath();
            } catch (IOException ignored) {
            }
            return normalizedPath;
        }

        /**
         * Combines the path's own hash with its modification time, type flags, access flags and
         * owner. Where the file system provides the views, it also adds the POSIX group and
         * permissions and the ACL list. Each part is folded in as result = 61*result + part. A
         * read failure stops the folding at that point and logs a warning, and the partial value
         * is still returned.
         */
        private int calculateHashCode(Path p) {
            // p is the visited path under the normalised root, so the tree's location is part of
            // the value as well as its contents.
            int result = p.hashCode();
            try {
                result = 61 * result + Files.getLastModifiedTime(p).hashCode();

                boolean isDirectory = Files.isDirectory(p);
                //get file/dir attributes
                result = 61 * result + (isDirectory ? 1 : 0);
                result = 61 * result + (Files.isRegularFile(p) ? 1 : 0);
                result = 61 * result + (Files.isSymbolicLink(p) ? 1 : 0);
                result = 61 * result + (Files.isReadable(p) ? 1 : 0);
                result = 61 * result + (Files.isWritable(p) ? 1 : 0);
                result = 61 * result + (Files.isExecutable(p) ? 1 : 0);

                //get owner and permissions
                result = 61 * result + Files.getOwner(p).hashCode();
                // getFileAttributeView returns null when the file system does not support a view,
                // so each block below runs only where its view exists.
                PosixFileAttributeView posixView = Files.getFileAttributeView(p, PosixFileAttributeView.class);
                if (posixView != null) {
                    PosixFileAttributes posixFileAttributes = posixView.readAttributes();
                    result = 61 * result + posixFileAttributes.group().hashCode();
                    result = 61 * result + posixFileAttributes.permissions().hashCode();
                }
                AclFileAttributeView aclView = Files.getFileAttributeView(p, AclFileAttributeView.class);
                if (aclView != null) {
                    List<AclEntry> acl = aclView.getAcl();
                    result = 61 * result + acl.hashCode();
                }
            } catch (IOException e) {
                LOG.warn("IOException in getLocationHashCode: " + e.getMessage());
            }
            return result;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PathKey that = (PathKey) o;

            // Equality rests on the fingerprint alone; the stored path plays no part.
            return contentHashCode == that.contentHashCode;
        }

        @Override
        public int hashCode() {
            return contentHashCode;
        }
    }

    /**
     * Returns the preparation for the archive at keyPath, running prepare at most once per
     * fingerprint while its result stays cached. The first caller to insert its FutureTask runs it
     * on its own thread, and concurrent callers with an equal key receive the existing future and
     * block in get until it finishes. Failures are not cached: the entry is removed and an error
     * PrepareResult is returned instead of an exception.
     */
    private PrepareResult prepareAndCache(@NotNull Path keyPath, Callable<PrepareResult> prepare) throws IOException {
        PathKey key = new PathKey(keyPath);

        // The plain get is a fast path; putIfAbsent below settles races between threads that both
        // missed.
        Future<PrepareResult> result = cache.get(key);
        if (result == null) {
            FutureTask<PrepareResult> validationTask = new FutureTask<PrepareResult>(prepare);
            // A non-null return means another thread inserted first, so its task is awaited and
            // this one is discarded without running.
            result = cache.putIfAbsent(key, validationTask);
            if (result == null) {
                result = validationTask;
                // Runs synchronously on the calling thread. FutureTask captures any exception, so
                // get rethrows it as an ExecutionException.
                validationTask.run();
            }
        }
        try {
            return result.get();
        } catch (ExecutionException | CancellationException | InterruptedException e) {
            // The two-argument remove deletes the entry only if it still holds this future, so a
            // newer task inserted in the meantime is kept.
            cache.remove(key, result);
            ErrorInfo errorInfo;
            // For an interruption or cancellation there is normally no cause, so the generic
            // processing error with the exception's own message is used.
            Throwable cause = e.getCause();
            // Validation failures thrown inside the task keep their own ErrorInfo.
            if (cause instanceof UpgradeValidationException) {
                errorInfo = ((UpgradeValidationException) cause).getErrorInfo();
            } else {
                errorInfo = ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR.toErrorInfo(Collections.<String, String>singletonMap("error", e.getMessage()),
                        "sourceLocation");
            }
            return new PrepareResult(errorInfo);
        }
    }

    /**
     * Deletes the folder of every cached successful preparation and removes each entry it visits.
     * A failed future or a failed deletion is only logged at debug level, and the entry is still
     * removed. Because only prepareBackupArchive caches, these folders are the temporary
     * extraction targets.
     */
    @Override
    public void clearTemporaryFiles() {
        // The key set is a live view of the ConcurrentHashMap; iterating it while removing entries
        // is permitted and never throws ConcurrentModificationException.
        Set<PathKey> keys = cache.keySet();
        for (PathKey key : keys) {
            // Another thread may have removed the entry between reading the key and this get.
            Future<PrepareResult> future = cache.get(key);
            if (future != null) {
                Path path = null;
                try {
                    // Blocks until an extraction still in progress finishes, so its folder is
                    // deleted only once it is complete.
                    PrepareResult info = future.get();
                    path = info.getPreparedSourceLocation();
                    if (path != null) {
                        clearTemporaryFolder(path);
                    }
                } catch (Exception e) {
                    LOG.debug(String.format("Failed to remove temporary folder %s", path != null ? path : ""));
                }
                cache.remove(key);
            }
        }
    }

    /**
     * Empties the tree with DeleteFileVisitor and then removes the root if it is still there.
     */
    private void clearTemporaryFolder(Path path) throws IOException {
        Files.walkFileTree(path, new DeleteFileVisitor());
        Files.deleteIfExists(path);
    }

    /**
     * Quick check used by validate, and usable alone. The path must exist, be readable, and be a
     * directory, a regular file or a symbolic link; it must then match the kind expected for the
     * type. It never unpacks archives, and all failures come back as errors in the returned
     * result.
     */
    @Override
    @NotNull
    public ValidationResult checkPath(@NotNull UpgradeSource.Type type, @NotNull String location) {
        ValidationResult result = new ValidationResult();
        Path sourceLocation = Paths.get(location);
        String property = "sourceLocation";
        if (StringUtils.isEmpty(sourceLocation)) {
            result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Upgrade source location not specified",
                    property));
        } else if (!Files.exists(sourceLocation) || !Files.isReadable(sourceLocation)) {
            // Files.exists and isReadable follow links, so a dangling link is reported here as
            // inaccessible.
            result.addError(writeAccessValidator.constructInaccessibleOrNotExistError(location, "Directory " + sourceLocation
                    + " is either not accessible or doesn't exist", property));
        } else if (!(Files.isDirectory(sourceLocation) || Files.isRegularFile(sourceLocation) ||
                Files.isSymbolicLink(sourceLocation))) {
            result.addError(ValidationError.LOCATION_MUST_BE_FILE_OR_DIRECTORY.toErrorInfo(property));
        }
        // The checks below assume an existing, readable path, so they are skipped once any basic
        // error exists.
        if (result.hasErrors()) return result;
        if (sourceLocation != null) {
            try {
                switch (type) {
                    case BACKUP_ARCHIVE:
                        // Archives must be regular files, so a directory given as an archive fails
                        // here before the extension check.
                        if (!Files.isRegularFile(sourceLocation)) {
                            result.addError(ValidationError.LOCATION_MUST_BE_FILE.toErrorInfo(property));
                        } else {
                            checkBackupArchivePath(sourceLocation, property);
                        }
                        break;
                    case BACKUP_UNCOMPRESSED:
                        // For an uncompressed backup the full subclass validation already runs
                        // here, and the properties it extracts are thrown away.
                        if (!Files.isDirectory(sourceLocation)) {
                            result.addError(ValidationError.LOCATION_MUST_BE_DIRECTORY.toErrorInfo(property));
                        } else {
                            checkUncompressedBackupPath(sourceLocation, property);
                        }
                        break;
                    case OLD_INSTALL_DIR:
                        if (!Files.isDirectory(sourceLocation)) {
                            result.addError(ValidationError.LOCATION_MUST_BE_DIRECTORY.toErrorInfo(property));
                        } else {
                            // For old installations, the configs, product name, versions and the
                            // database hook are all checked here.
                            checkOldInstallationDirPath(sourceLocation, property, type);
                        }
                        break;
                }
            } catch (UpgradeValidationException e) {
                result.addError(e.getErrorInfo());
            }
        }
        return result;
    }

    /**
     * Throws when the old product name differs from the running product's name. The comparison is
     * exact and case-sensitive. The error kind depends on the type, so the message can say whether
     * the mismatch came from an old installation or from a backup, and both names are passed as
     * parameters.
     */
    private void checkProductName(String newProductName, @NotNull String oldProductName,
                                  String property, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {

        if (!oldProductName.equals(newProductName)) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("oldProductName", oldProductName);
            parameters.put("expectedProductName", newProductName);
            throw new UpgradeValidationException(type == UpgradeSource.Type.OLD_INSTALL_DIR ? ValidationError.CANNOT_UPGRADE_FROM_OLD_INSTALLATION_OF_DIFFERENT_PRODUCT.toErrorInfo(parameters, property) :
                    ValidationError.CANNOT_UPGRADE_FROM_BACKUP_OF_DIFFERENT_PRODUCT.toErrorInfo(parameters, property));
        }
    }

    /**
     * Rejects a target version that cannot be parsed, and a downgrade. When the old version is
     * missing or cannot be parsed, no comparison is made and the check passes. Otherwise the
     * minimal-version rule in checkIfUpgradeIsPossible applies.
     */
    void checkVersions(String newVersionString, String oldVersionString, @NotNull String property) throws UpgradeValidationException {
        Version newProductVersion = Version.parseVersion(newVersionString);
        if (newProductVersion == null) {
            throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_VERSION_NOT_SUPPORTED.toErrorInfo(Collections.<String, String>
                            singletonMap("version", newVersionString),
                    String.format("Upgrade to version %s is not supported", newVersionString),
                    property));
        }
        Version oldProductVersion = Version.parseVersion(oldVersionString);
        if (oldProductVersion != null) {
            // When the new version is not lesser, which includes equal versions, the
            // minimal-version check decides.
            if (newProductVersion.isLesser(oldProductVersion)) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("oldVersion", oldVersionString);
                parameters.put("newVersion", newVersionString);
                throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_TO_VERSION_FROM_VERSION.toErrorInfo(parameters, property));
            } else {
                checkIfUpgradeIsPossible(oldProductVersion, newProductVersion, property);

            }
        }

    }

    /**
     * Enforces the configured minimum source version at major.minor precision. A null minimum, or
     * one equal to the parse of "0", turns the rule off. The new version must reduce to a
     * major.minor form; otherwise the target itself is reported as unsupported.
     */
    private void checkIfUpgradeIsPossible(@NotNull Version oldProductVersion, @NotNull Version newProductVersion,
                                          @NotNull String uiProperty) throws UpgradeValidationException {
        Version minimalUpgradeVersion = wizardBackendConfig.getProductUpgradeMinimalVersion();
        if (minimalUpgradeVersion != null && !minimalUpgradeVersion.equals(Version.parseVersion("0"))) {
            Version newProductMajorMinorVersion = newProductVersion.toMajorMinorVersion();
            if (newProductMajorMinorVersion == null) {
                throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_VERSION_NOT_SUPPORTED.toErrorInfo(Collections.<String, String>
                                singletonMap("version", newProductVersion.toString()),
                        String.format("Upgrade to version %s has not been supported", newProductVersion.toString()),
                        uiProperty));
            }
            //cannot upgrade from too old versions
            if (minimalUpgradeVersion.isGreater(oldProductVersion.toMajorMinorVersion())) {
                // Reached when the minimum is greater than the old version's major.minor form; the
                // parameters carry the old, new and minimal versions and the product name.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("oldVersion", oldProductVersion.toString());
                parameters.put("newVersion", newProductVersion.toString());
                parameters.put("minimalUpgradeVersion", minimalUpgradeVersion.toString());
                parameters.put("product", wizardBackendConfig.getProductName());
                throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_FROM_TOO_OLD_VERSION
                        .toErrorInfo(parameters, String.format("Direct upgrade to version %s is not supported",
                                newProductVersion.toString()), uiProperty));
            }
        }
    }


    /**
     * Called by checkPath; the Properties object is created here and discarded afterwards.
     */
    private void checkUncompressedBackupPath(Path sourceLocation, String property) throws UpgradeValidationException {
        validateBackupDir(sourceLocation, new Properties(), property, UpgradeSource.Type.BACKUP_UNCOMPRESSED);
    }

    /**
     * Accepts only names ending in .tar.gz or .zip, ignoring case. For example "Backup.ZIP"
     * passes, while "backup.tar" is refused with an unsupported-archive error.
     */
    private void checkBackupArchivePath(Path sourceLocation, String property) throws UpgradeValidationException {
        String sourceLocationLowerCase = sourceLocation.toString().toLowerCase();
        if (Files.isRegularFile(sourceLocation) && !sourceLocationLowerCase.endsWith(".tar.gz")
                && !sourceLocationLowerCase.endsWith(".zip")) {
            throw new UpgradeValidationException(ValidationError.UNSUPPORTED_TYPE_OF_BACKUP_ARCHIVE.toErrorInfo(property));
        }
    }

    /**
     * Verifies an old installation in this order: the root application data directory and the
     * upgrade properties, the bundle properties (which are required), product name and version
     * compatibility, a recognisable old version, and finally the database hook. checkVersions
     * accepts a null old version, so that case is rejected separately below.
     */
    protected void checkOldInstallationDirPath(@NotNull Path sourceLocation, @NotNull String property, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
        // check original product config and check its database
        BundleEnvironment bundleEnv = new BundleEnvironment(sourceLocation);
        Properties bundleUpgradeProperties = loadUpgradePropertiesFromInstallationDir(bundleEnv, property);
        Properties bundleProperties = loadBundlePropertiesFromInstallationDir(bundleEnv, property);
        checkProductNameAndVersions(bundleUpgradeProperties, bundleProperties, property, type);

        String oldProductVersion = getOldProductVersionFromConfigs(bundleUpgradeProperties, bundleProperties);
        if (oldProductVersion == null) {
            throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_VERSION_NOT_RECOGNIZED.toErrorInfo(property));
        }

        // Runs last, after name and version checks have passed.
        checkOldInstallationDirDbCompatibility(bundleEnv, oldProductVersion, property);
    }

    /**
     * Does nothing here; subclasses override it to throw UpgradeValidationException when the old
     * data is incompatible.
     */
    protected void checkOldInstallationDirDbCompatibility(@NotNull BundleEnvironment sourceLocationBundleEnv,
                                                          @NotNull String oldProductVersion,
                                                          @NotNull String property) throws UpgradeValidationException {
        // default implementation doesn't need to check the database
    }

    /**
     * The product name is checked only when the upgrade properties exist and carry
     * bundle.product.name. The version check always runs, possibly with a null old version.
     */
    void checkProductNameAndVersions(@Nullable Properties bundleUpgradeProperties,
                                     @Nullable Properties bundleProperties,
                                     @NotNull String property, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
        String oldProductName = null;
        if (bundleUpgradeProperties != null) {
            oldProductName = bundleUpgradeProperties.getProperty("bundle.product.name");
        }
        if (oldProductName != null) {
            checkProductName(wizardBackendConfig.getProductName(), oldProductName, property, type);
        }
        String oldVersion = getOldProductVersionFromConfigs(bundleUpgradeProperties, bundleProperties);
        checkVersions(wizardBackendConfig.getProductFullVersion(), oldVersion, property);
    }

    /**
     * The version recorded as previously started in the upgrade properties wins, and the bundle
     * properties' product version is the fallback. Returns null when neither file is present or
     * neither has its key.
     */
    @Nullable
    String getOldProductVersionFromConfigs(@Nullable Properties bundleUpgradeProperties, @Nullable Properties bundleProperties) {
        String oldVersion = null;
        if (bundleUpgradeProperties != null) {
            oldVersion = bundleUpgradeProperties.getProperty(
                    BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName());
        }
        if (oldVersion == null && bundleProperties != null) {
            oldVersion = bundleProperties.getProperty(BundleProperty.PRODUCT_VERSION.getName());

        }
        return oldVersion;
    }

    /**
     * The root application data directory must exist, otherwise the installation is rejected. A
     * missing upgrade properties file is normal and gives null. A file that exists but cannot be
     * loaded becomes a config-not-accessible error naming the file and the cause.
     */
    @Nullable
    Properties loadUpgradePropertiesFromInstallationDir(@NotNull BundleEnvironment bundleEnv, @NotNull String property) throws UpgradeValidationException {
        if (!Files.exists(bundleEnv.getApplicationDataRootDirectory())) {
            LOG.info("Invalid upgrade source location {}: root database directory {} does not exists!",
                    bundleEnv.getBundleHome(), bundleEnv.getApplicationDataRootDirectory());
            throw new UpgradeValidationException(
                    constructNotAccessibleOrNotExistAppDataRootDirectoryError(bundleEnv,
                            "Root application data directory is not found", property)
            );
        }

        Path upgradePropertiesPath = bundleEnv.getUpgradePropertiesFile();
        if (!Files.exists(upgradePropertiesPath)) {
            // we have no upgrade properties from previous version
            return null;

        }
        try {
            return ConfiguratorUtils.loadPropertiesFile(upgradePropertiesPath.toFile());
        } catch (Exception e) {
            String message = String.format("Invalid upgrade source location - config file %s not accessible: %s",
                    upgradePropertiesPath.toString(), e.getMessage());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_ACCESSIBLE
                    .toErrorInfo(Collections.<String, String>singletonMap("message", e.getMessage()),
                            message, property
                    )
            );
        }
    }

    /**
     * Reads conf/internal/upgrade.properties from a backup's conf directory. Returns null when it
     * is absent and throws a validation error when it is present but unreadable.
     */
    @Nullable
    Properties loadUpgradePropertiesFromBackupConfDir(@NotNull Path confDir, @NotNull String property) throws UpgradeValidationException {
        Path upgradePropertiesPath = confDir.resolve("internal").resolve("upgrade.properties");
        if (!Files.exists(upgradePropertiesPath)) {
            // we have no upgrade properties from previous version
            return null;
        }
        try {
            return ConfiguratorUtils.loadPropertiesFile(upgradePropertiesPath.toFile());
        } catch (Exception e) {
            String message = String.format("Cannot load upgrade.properties config file from %s: %s",
                    upgradePropertiesPath.toString(), e.getMessage());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_ACCESSIBLE
                    .toErrorInfo(Collections.<String, String>singletonMap("message", e.getMessage()),
                            message, property
                    )
            );
        }
    }

    /**
     * Same pattern for conf/internal/hub.properties: null when absent, error when unreadable.
     */
    @Nullable
    Properties loadHubPropertiesFromConfDir(@NotNull Path confDir, @NotNull String property) throws UpgradeValidationException {
        Path hubPropertiesPath = confDir.resolve("internal").resolve("hub.properties");
        if (!Files.exists(hubPropertiesPath)) {
            return null;
        }
        try {
            return ConfiguratorUtils.loadPropertiesFile(hubPropertiesPath.toFile());
        } catch (Exception e) {
            String message = String.format("Cannot load config file from %s: %s",
                    hubPropertiesPath.toString(), e.getMessage());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_ACCESSIBLE
                    .toErrorInfo(Collections.<String, String>singletonMap("message", e.getMessage()),
                            message, property
                    )
            );
        }
    }

    /**
     * Unlike the conf-dir variant, absence is an error here, since an old installation is expected
     * to have hub.properties.
     */
    @NotNull
    Properties loadHubPropertiesFromInstallationDir(@NotNull BundleEnvironment bundleEnv, @NotNull String property) throws UpgradeValidationException {
        Path confDir = bundleEnv.getConfDir();
        Properties properties = loadHubPropertiesFromConfDir(confDir, property);
        if (properties == null) {
            String message = String.format("Bundle config file %s for %s cannot be determined", "hub.properties",
                    bundleEnv.getBundleHome().toString());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_FOUND_FROM_OLD_INSTALLATION_SOURCE.toErrorInfo(message, property));
        }
        return properties;
    }

    /**
     * Loads conf/internal/bundle.properties: null when absent, error when unreadable.
     */
    @Nullable
    Properties loadBundlePropertiesFromConfDir(@NotNull Path confDir, @NotNull String property) throws UpgradeValidationException {
        Path bundlePropertiesPath = confDir.resolve("internal").resolve("bundle.properties");
        if (!Files.exists(bundlePropertiesPath)) {
            return null;
        }
        try {
            return ConfiguratorUtils.loadPropertiesFile(bundlePropertiesPath.toFile());
        } catch (Exception e) {
            String message = String.format("Cannot load bundle.properties config file from %s: %s",
                    bundlePropertiesPath.toString(), e.getMessage());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_ACCESSIBLE
                    .toErrorInfo(Collections.<String, String>singletonMap("message", e.getMessage()),
                            message, property
                    )
            );
        }
    }


    /**
     * Builds a map from hub service id to secret, using only services enabled for this product.
     * For a property foo.service.id=abc, the suffix is cut to give foo. If foo is enabled, abc
     * maps to the value of foo.service.secret, which is null when that key is missing. The
     * finished map is handed to the context.
     */
    void setHubServiceIdsAndSecretsFromHubProperties(UpgradeSettingsContext upgradeSettingsContext,
                                                     Properties hubProperties) {
        Map<String, String> hubServiceIdToSecretMap = new HashMap<String, String>();
        for (String hubProperty : hubProperties.stringPropertyNames()) {
            if (hubProperty.endsWith(".service.id")) {
                String bundledServiceId =
                        hubProperty.substring(0, hubProperty.length() - ".service.id".length());
                if (wizardBackendConfig.getEnabledProductServices().contains(bundledServiceId)) {
                    hubServiceIdToSecretMap.put(hubProperties.getProperty(hubProperty),
                            hubProperties.getProperty(bundledServiceId + ".service.secret"));
                }
            }
        }
        upgradeSettingsContext.setHubServiceIdsWithSecrets(hubServiceIdToSecretMap);
    }

    /**
     * Returns the backup directory unchanged, so uncompressed backups are read in place.
     */
    @NotNull
    Path prepareBackupDir(@NotNull final Path backupDir) throws IOException, UpgradeValidationException {
        return backupDir;
    }


    /**
     * Unpacks a .zip or .tar.gz backup into a fresh folder under java.io.tmpdir, named after the
     * class plus a random UUID, after checking that the uncompressed size fits the free space.
     * Extraction goes through prepareAndCache keyed on the archive, so an unchanged archive seen
     * before reuses the first folder, and the folder named on this call is never created. Any
     * other extension, or a failed extraction, ends in an UpgradeValidationException.
     */
    @NotNull
    Path prepareBackupArchive(@NotNull final Path backupFile) throws IOException, UpgradeValidationException {
        String backupFileName = backupFile.toString();
        final Path targetFolder = Paths.get(System.getProperty("java.io.tmpdir")).
                resolve(getClass().getName() + "_" + UUID.randomUUID());

        PrepareResult prepareResult = null;
        // Measured once for both branches, for a target folder that does not exist yet at this
        // point.
        long availableSpace = DiskSpaceUtil.getAvailableSpace(targetFolder);
        if (backupFileName.toLowerCase().endsWith(".zip")) {
            long requiredSpace = DiskSpaceUtil.getZipUncompressedSize(backupFile);
            // Throws before any extraction starts when the contents would not fit.
            assertDiskSpaceForUncompressedBackup(backupFile, targetFolder, availableSpace, requiredSpace);
            prepareResult = prepareAndCache(backupFile, new Callable<PrepareResult>() {
                @Override
                public PrepareResult call() throws Exception {
                    CompressUtil.uncompressZip(backupFile, targetFolder);
                    return new PrepareResult(targetFolder);
                }
            });
        } else if (backupFileName.toLowerCase().endsWith(".tar.gz")) {
            long requiredSpace = DiskSpaceUtil.getTarGzUncompressedSize(backupFile);
            assertDiskSpaceForUncompressedBackup(backupFile, targetFolder, availableSpace, requiredSpace);
            prepareResult = prepareAndCache(backupFile, new Callable<PrepareResult>() {
                @Override
                public PrepareResult call() throws Exception {
                    CompressUtil.uncompressTarGz(backupFile, targetFolder);
                    return new PrepareResult(targetFolder);
                }
            });
        }

        // prepareResult stays null only when neither extension matched.
        if (prepareResult != null) {
            ErrorInfo errorInfo = prepareResult.getErrorInfo();
            if (errorInfo != null) {
                throw new UpgradeValidationException(errorInfo);
            }
            return prepareResult.getPreparedSourceLocation();
        }
        String message = String.format("Cannot uncompress backup: %s", backupFile.toString());
        throw new UpgradeValidationException(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR.toErrorInfo(Collections.<String, String>singletonMap("error", message),
                "sourceLocation"
        ));
    }

    /**
     * Fails when the uncompressed size exceeds the free space, reporting both in human-readable
     * form along with the target path. Equal values pass.
     */
    private void assertDiskSpaceForUncompressedBackup(@NotNull Path backupFile, @NotNull Path targetFolder,
                                                      long availableSpace, long requiredSpace) throws UpgradeValidationException {
        if (requiredSpace > availableSpace) {
            String message = String.format("Cannot uncompress backup - no enough disk space for content of %s on partition of %s",
                    backupFile.toString(), targetFolder);
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("required", DiskSpaceUtil.getHumanSizeString(requiredSpace));
            parameters.put("available", DiskSpaceUtil.getHumanSizeString(availableSpace));
            parameters.put("path", targetFolder.toString());
            throw new UpgradeValidationException(ValidationError.NO_ENOUGH_DISK_SPACE_TO_UNCOMPRESS_BACKUP.
                    toErrorInfo(parameters, message, "sourceLocation"));
        }

    }

    /**
     * Skipped when source and target are the same path, since nothing is copied then. Otherwise
     * the total size of sourceDir must not exceed the free space at targetDir. Errors are tied to
     * the dataDir property, and a failure to measure is reported as a processing error rather than
     * ignored.
     */
    void assertDiskSpaceForDirCopy(@NotNull final Path sourceDir, @NotNull final Path targetDir) throws UpgradeValidationException {
        if (!sourceDir.equals(targetDir)) {
            try {
                long requiredSpace = DiskSpaceUtil.getDirectorySize(sourceDir);
                long availableSpace = DiskSpaceUtil.getAvailableSpace(targetDir);
                if (requiredSpace > availableSpace) {
                    String message = String.format("Cannot copy directory: %s", sourceDir.toString());
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("required", DiskSpaceUtil.getHumanSizeString(requiredSpace));
                    parameters.put("available", DiskSpaceUtil.getHumanSizeString(availableSpace));
                    parameters.put("path", targetDir.toString());
                    throw new UpgradeValidationException(ValidationError.NO_ENOUGH_DISK_SPACE.
                            toErrorInfo(parameters, message, "dataDir"));
                }
            } catch (IOException e) {
                String message = String.format("Cannot check disk space before coping %s", sourceDir);
                throw new UpgradeValidationException(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR.toErrorInfo(
                        Collections.<String, String>singletonMap("error", message),
                        "dataDir"));
            }
        }
    }

    /**
     * Old installations are read in place.
     */
    @NotNull
    Path prepareOldInstallationDir(@NotNull Path path) throws IOException {
        return path;
    }

    /**
     * Dispatches to the subclass extractor by type, and both backup kinds share one extractor.
     * Whenever an error is added to the caller's validationResult, null is returned, so callers
     * must check that result before using the settings.
     */
    @Override
    public UpgradeSettings extractSettings(@NotNull UpgradeSource.Type type,
                                           @NotNull Path preparedLocation, @NotNull Properties extractedProperties,
                                           @NotNull ValidationResult validationResult) {
        try {
            UpgradeSettings upgradeSettings = null;
            switch (type) {
                case BACKUP_ARCHIVE:
                case BACKUP_UNCOMPRESSED:
                    upgradeSettings = extractSettingsFromBackup(preparedLocation, extractedProperties, type);
                    break;
                case OLD_INSTALL_DIR:
                    upgradeSettings = extractSettingsFromOldInstallation(preparedLocation, extractedProperties);
                    break;
                default:
                    validationResult.addError(ValidationError.UNSUPPORTED_UPGRADE_TYPE.toErrorInfo("type"));
                    break;
            }
            return upgradeSettings;
        } catch (UpgradeValidationException e) {
            validationResult.addError(e.getErrorInfo());
            return null;
        }
    }

    /**
     * Called with null to fetch a plain default, as in DOCKER directory resolution and the
     * connector defaults.
     */
    String getFromDefaultsIfNull(String propertyValue, String property) {
        return bundleDefaults.getFromDefaultsIfNull(propertyValue, property);
    }

    /**
     * Subclass hook that reads settings from a prepared old installation.
     */
    protected abstract UpgradeSettings extractSettingsFromOldInstallation(@NotNull Path preparedLocation,
                                                                          @NotNull Properties extractedProperties) throws UpgradeValidationException;

    /**
     * Subclass hook that reads settings from a prepared backup of either kind.
     */
    protected abstract UpgradeSettings extractSettingsFromBackup(@NotNull Path preparedLocation,
                                                                 @NotNull Properties extractedProperties, UpgradeSource.Type type) throws UpgradeValidationException;

    /**
     * Applies the chosen upgrade to the new installation by dispatching on type. Failures are
     * reported in the returned result rather than thrown.
     */
    @Override
    @NotNull
    public ValidationResult prepareUpdate(@NotNull UpgradeSource.Type type, @NotNull UpgradeSettings upgradeSettings, @NotNull Path preparedLocation) {
        ValidationResult validationResult = new ValidationResult();
        try {
            switch (type) {
                case BACKUP_ARCHIVE:
                case BACKUP_UNCOMPRESSED:
                    prepareUpdateFromBackup(upgradeSettings, preparedLocation, type);
                    break;
                case OLD_INSTALL_DIR:
                    prepareUpdateFromOldInstallation(upgradeSettings, preparedLocation);
                    break;
                default:
                    validationResult.addError(ValidationError.UNSUPPORTED_UPGRADE_TYPE.toErrorInfo("type"));
                    break;
            }
        } catch (UpgradeValidationException e) {
            validationResult.addError(e.getErrorInfo());
        }
        return validationResult;
    }

    /**
     * Copies the old conf tree over the new one, keeping existing .dist files and the keystore and
     * skipping wizard-configured.properties, then writes a cleaned copy of the old wizard
     * properties. The order matters: the copy creates conf/internal in the target, and the
     * properties step writes its temporary file there.
     */
    private void copyConfWithReplacement(@NotNull final Path source, @NotNull Path target) throws IOException {
        copyWithReplacement(source, target, new ConfFileFilter(source, target));
        applyWizardConfiguredPropertiesFromOldConfigs(source, target);
    }

    /**
     * Decides, file by file, whether the conf copy may write a file; directories are never
     * filtered.
     */
    private static class ConfFileFilter implements PathFilter {
        @NotNull
        private final Path sourceConfPath;
        @NotNull
        private final Path targetConfPath;

        ConfFileFilter(@NotNull Path sourceConfPath, @NotNull Path targetConfPath) {
            this.sourceConfPath = sourceConfPath;
            this.targetConfPath = targetConfPath;
        }

        /**
         * Rejects wizard-configured.properties outright. Otherwise accepts when the file is
         * neither .dist nor the keystore, or when its target is missing. So an ordinary file such
         * as a.properties is always copied and overwrites, while b.dist is skipped if the target
         * already has b.dist.
         */
        @Override
        public boolean accept(Path filePath) {
            // Maps the source file to its place in the target tree, so that the existence of the
            // target can be tested.
            Path targetFile = targetConfPath.resolve(sourceConfPath.relativize(filePath));
            // do not copy wizard-configured.properties file
            if (filePath.getFileName().toString().endsWith("wizard-configured.properties")) {
                return false;
            }
            // copy .dist files and the keystore only if they do not exist in target dir
            return !filePath.getFileName().toString().endsWith(".dist") &&
                    !filePath.endsWith(DEFAULT_RELATIVE_ADDITIONAL_KEYSTORE_PATH) ||
                    !Files.exists(targetFile);
        }
    }

    /**
     * Unfiltered variant, used to back up a whole conf directory.
     */
    private void copyWithReplacement(@NotNull Path source, @NotNull Path target) throws IOException {
        copyWithReplacement(source, target, null);
    }

    /**
     * Merges the source tree into target. Missing directories are created with their attributes,
     * and every accepted file is copied over any existing one, keeping its attributes. Nothing is
     * deleted from target, so files present only there survive. The parent of target is created
     * first, so the root itself can be created by the first preVisitDirectory.
     */
    private void copyWithReplacement(@NotNull final Path source, @NotNull final Path target,
                                     @Nullable final PathFilter fileFilter) throws IOException {
        Files.createDirectories(target.getParent());
        FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) throws IOException {
                // For the root, source.relativize(source) is an empty path, so this resolves to
                // target itself.
                Path targetDirectory = target.resolve(source.relativize(directory));
                if (!Files.exists(targetDirectory)) {
                    // Copying a directory creates an empty directory; its contents are copied by
                    // the visits that follow.
                    Files.copy(directory, targetDirectory,
                            StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // A null filter accepts every file.
                if (fileFilter == null || fileFilter.accept(file)) {
                    Files.copy(file, target.resolve(source.relativize(file)),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        };
        Files.walkFileTree(source, fileVisitor);
    }

    /**
     * Records the old keystore path in the context whenever that file exists, and its password
     * only if the password actually opens the keystore. fillSecureContent runs even when the file
     * is missing. In that case any secure mode other than DISABLE ends with the old-certificate
     * flag turned off.
     */
    void extractKeystoreInfo(@NotNull UpgradeSettings upgradeSettings,
                             @Nullable Properties bundleProperties,
                             @NotNull SecureMode secureMode, @NotNull Path confDirectory,
                             @NotNull UpgradeSettingsContext upgradeSettingsContext) {
        // take keystore and password (if possible), and fill extractedSecureContent with actual content (keystore file has to be
        // extracted and stored in Base64, etc...)
        Path keystorePath = confDirectory.resolve(DEFAULT_RELATIVE_ADDITIONAL_KEYSTORE_PATH);
        // Null bundle properties mean no password.
        String keystorePassword = bundleProperties != null ? bundleProperties.getProperty(
                BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName()) : null;
        if (Files.exists(keystorePath) && Files.isRegularFile(keystorePath)) {
            upgradeSettingsContext.setKeystorePath(keystorePath);
            if (keystorePassword != null &&
                    isValidKeystoreAndPassword(keystorePath, keystorePassword)) {
                upgradeSettingsContext.setKeystorePassword(keystorePassword);
            }
        }
        fillSecureContent(upgradeSettings, keystorePath, keystorePassword, secureMode, upgradeSettingsContext);
    }

    /**
     * Copies an old installation into the new one. It resolves and checks the old data directory,
     * checks disk space for it, and then copies conf and finally data. The data checks come before
     * any write, so a bad data directory or lack of space leaves the new conf untouched.
     */
    void prepareUpdateFromOldInstallation(@NotNull UpgradeSettings upgradeSettings,
                                          @NotNull Path preparedLocation) throws UpgradeValidationException {
        BundleEnvironment oldBundleEnv = new BundleEnvironment(preparedLocation);
        String uiProperty = "dataDir";
        // Errors from resolving the directory point at the dataDir field of the form.
        Path oldDataDir = resolveDirFromInstallation(preparedLocation, BundleProperty.DATA_DIR, uiProperty);
        checkDataDirResolvedFromOldInstallationIsNotEmpty(oldDataDir, "dataDir", preparedLocation);
        Path newDataDir = Paths.get(upgradeSettings.getDataDir());
        assertDiskSpaceForDirCopy(oldDataDir, newDataDir);
        // The new conf directory comes from the configured installation directory, not from
        // upgradeSettings.
        Path installationDirectory = Paths.get(wizardBackendConfig.getInstallationDirectory());
        BundleEnvironment newBundleEnv = new BundleEnvironment(installationDirectory);

        Path newConfDir = newBundleEnv.getConfDir();
        Path oldConfDir = oldBundleEnv.getConfDir();

        prepareConfDir(oldConfDir, newConfDir, upgradeSettings);
        prepareDataDir(oldDataDir, newDataDir);
    }

    /**
     * Copies the old data tree into a different location, which must first pass the clean data
     * folder check; when both locations are the same path, nothing happens. In JAR installations,
     * files under the old data dir's conf folder are left out. Directories there are still
     * created, because the filter sees only files.
     */
    protected void prepareDataDir(Path oldDataDir, Path newDataDir) throws UpgradeValidationException {
        if (!oldDataDir.equals(newDataDir)) {
            try {
                ErrorInfo errorInfo = cleanDataFolderValidator.checkPath(newDataDir.toString(), "dataDir");
                if (errorInfo != null) {
                    throw new UpgradeValidationException(errorInfo);
                }
                copyWithReplacement(oldDataDir, newDataDir,
                        new PathFilter() {
                            @Override
                            public boolean accept(Path path) {
                                // True for every file outside JAR mode. In JAR mode it is false
                                // only for paths under oldDataDir/conf.
                                return BundleInstallationType.JAR != wizardBackendConfig.getInstallationType() || !path.startsWith(
                                        oldDataDir.resolve("conf"));
                            }
                        });
            } catch (IOException e) {
                String message = String.format("Cannot copy data directory from %s to %s : %s",
                        oldDataDir.toString(), newDataDir.toString(), e.getMessage());
                throw new UpgradeValidationException(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR
                        .toErrorInfo(Collections.<String, String>singletonMap("error", message),
                                message, "dataDir"));
            }
        }
    }

    /**
     * When the conf dirs differ, configuration is copied across. When they are the same, as in an
     * in-place update, only the old license keys are stripped from wizard-configured.properties.
     * In both cases the launcher configs are then pointed at the logs directory from
     * upgradeSettings.
     */
    protected void prepareConfDir(@NotNull Path oldConfDir, @NotNull Path newConfDir,
                                  @NotNull UpgradeSettings upgradeSettings) throws UpgradeValidationException {
        if (!newConfDir.equals(oldConfDir)) {
            try {
                copyConfWithReplacement(oldConfDir, newConfDir);
            } catch (IOException e) {
                String message = String.format("Cannot copy conf directory from %s to %s: %s",
                        oldConfDir.toString(), newConfDir.toString(), e.getMessage()
                );
                throw new UpgradeValidationException(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR
                        .toErrorInfo(Collections.<String, String>singletonMap("error", message),
                                message, "dataDir"));
            }
        } else {
            //update case
            removeOldLicenseKeysFromWizardConfiguredProperties(newConfDir);
        }
        // Found only when conf holds exactly one .launch.config entry.
        Path bundleLauncherConfig = findLauncherConfigInPath(newConfDir);
        if (bundleLauncherConfig != null) {
            patchLauncherConfig(bundleLauncherConfig,
                    Paths.get(upgradeSettings.getLogsDir()));

        }

        //service launchers
        try {
            // Each immediate subdirectory of conf may hold its own launcher config, whose logs go
            // to a subfolder named after that subdirectory. For example, conf/svc/x.launch.config
            // is pointed at logsDir/svc.
            DirectoryStream<Path> stream = Files.newDirectoryStream(newConfDir);
            Throwable e = null;
            try {
                for (Path path : stream) {
                    if (Files.isDirectory(path)) {
                        Path serviceLauncherConfig = findLauncherConfigInPath(path);
                        if (serviceLauncherConfig != null) {
                            patchLauncherConfig(serviceLauncherConfig,
                                    Paths.get(upgradeSettings.getLogsDir()).resolve(path.getFileName()));
                        }
                    }

                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if(stream != null) {
                    if(e != null) {
                        try {
                            stream.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        stream.close();
                    }
                }

            }

        } catch (IOException e) {
            // A failure to list conf is only logged; the root launcher config has already been
            // patched by then.
            LOG.debug(String.format("Failed to iterate through services conf subfolders in %s", newConfDir), e);
        }
    }

    /**
     * Returns the single *.launch.config entry of a directory, or null when there are none, when
     * there are several, or when listing fails.
     */
    private Path findLauncherConfigInPath(@NotNull final Path newConfDir) {
        try {
            List<Path> launchConfig = listFilteredPaths(newConfDir, new DirectoryStream.Filter<Path>() {
                @Override
                public boolean accept(Path entry) {
                    return entry.toFile().getName().endsWith(".launch.config");
                }
            });
            if (launchConfig.size() != 1) {
                return null;
            }
            return launchConfig.get(0);
        } catch (Exception e) {
            LOG.debug(String.format("Failed to find launch config file in %s", newConfDir), e);
        }

        return null;
    }

    /**
     * Rewrites every line that starts, after trimming, with logs-dir= so that it points at
     * newLogsDir, and keeps the other lines. It then deletes any *.exit.flag files directly inside
     * newLogsDir. On Windows the value is escaped: C:\logs becomes logs-dir=C\:\\logs, with
     * backslashes doubled and the first colon escaped. Read or write failures are logged and do
     * not stop the flag cleanup.
     */
    final void patchLauncherConfig(@NotNull Path launchConfigPath, @NotNull Path newLogsDir) {
        if (Files.exists(launchConfigPath)) {
            try {
                List<String> lines = Files.readAllLines(launchConfigPath, Charset.forName("UTF-8"));
                List<String> resultedLines = new ArrayList<String>();
                for (String line : lines) {
                    // The replacement line drops any leading whitespace the original had.
                    if (line.trim().startsWith("logs-dir=")) {
                        String logsDirLine = "logs-dir=" + newLogsDir.toString();
                        if (SystemUtil.isWindows()) {
                            logsDirLine = logsDirLine.replace("\\", "\\\\").replaceFirst(":", "\\\\:");
                        }
                        resultedLines.add(logsDirLine);
                    } else {
                        resultedLines.add(line);
                    }
                }
                // Overwrites the file with UTF-8 lines, each ended by the platform line separator.
                Files.write(launchConfigPath, resultedLines, Charset.forName("UTF-8"));
            } catch (IOException e) {
                LOG.error("Failed patching launcher config", e);
            }
        }

        try {
            // A missing logs directory simply skips the cleanup.
            if (Files.isDirectory(newLogsDir)) {
                List<Path> exitFlagFilePathList = listFilteredPaths(newLogsDir, new DirectoryStream.Filter<Path>() {
                    public boolean accept(Path entry) throws IOException {
                        return entry.toFile().getName().endsWith(".exit.flag");
                    }
                });
                for (Path exitFlagFilePath : exitFlagFilePathList) {
                    Files.delete(exitFlagFilePath);
                }
            }
        } catch (Exception e) {
            LOG.debug(String.format("Can't delete exit flag file from new logs directory %s", newLogsDir), e);
        }
    }

    /**
     * Carries the old wizard settings into the new conf dir without the
     * wizard.configuration.finished key and without the license keys. The edit is made on a
     * temporary copy inside newConf/internal, and the real file is replaced only after the edited
     * copy has been saved.
     */
    private void applyWizardConfiguredPropertiesFromOldConfigs(@NotNull Path oldConfDir, @NotNull Path newConfDir) throws IOException {
        Path oldWizardPropertiesPath = getWizardConfiguredPropertiesPath(oldConfDir);
        if (Files.exists(oldWizardPropertiesPath)) {
            // load into new wizard-configured properties
            // remove license keys
            // remove wizard.configuration.finished flag
            Path tmpNewWizardPropertiesPath = newConfDir.resolve("internal").
                    resolve("wizard-configured.properties_tmp");
            Files.copy(oldWizardPropertiesPath, tmpNewWizardPropertiesPath, StandardCopyOption.REPLACE_EXISTING);

            Properties properties = ConfiguratorUtils.loadPropertiesFile(tmpNewWizardPropertiesPath.toFile());
            // Dropping this key keeps the old finished state from being carried into the new
            // installation.
            properties.remove("wizard.configuration.finished");
            clearLicenseKeys(properties);
            ConfiguratorUtils.savePropertiesFile(tmpNewWizardPropertiesPath.toFile(), properties);
            Path newWizardPropertiesPath = getWizardConfiguredPropertiesPath(newConfDir);
            Files.move(tmpNewWizardPropertiesPath, newWizardPropertiesPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * For an in-place update, strips license keys from the existing wizard-configured.properties
     * and saves it back. A missing file is left alone.
     */
    private void removeOldLicenseKeysFromWizardConfiguredProperties(@NotNull Path newConfDir) {
        Path newWizardPropertiesPath = getWizardConfiguredPropertiesPath(newConfDir);
        if (Files.exists(newWizardPropertiesPath)) {
            Properties properties = ConfiguratorUtils.loadPropertiesFile(newWizardPropertiesPath.toFile());
            clearLicenseKeys(properties);
            ConfiguratorUtils.savePropertiesFile(newWizardPropertiesPath.toFile(), properties);
        }
    }

    /**
     * For every service the helper finds in the properties, removes its prefixed license-user-name
     * and license-key entries; all other keys stay.
     */
    private void clearLicenseKeys(Properties properties) {
        Collection<String> allServices = PropertiesBasedConfigurationHelper.getHelper().getServices(properties);
        for (String serviceId : allServices) {
            properties.remove(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(
                    serviceId, "license-user-name"));
            properties.remove(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(
                    serviceId, "license-key"));
        }
    }

    /**
     * Loads conf/internal/wizard-configured.properties of an installation.
     */
    @Nullable
    Properties getWizardConfiguredProperties(@NotNull BundleEnvironment bundleEnv, String uiProperty) throws UpgradeValidationException {
        Path wizardConfig = getWizardConfiguredPropertiesPath(bundleEnv);
        return getWizardConfiguredProperties(wizardConfig, uiProperty);
    }

    /**
     * Returns null when the file is missing. A load failure becomes a config-not-accessible error
     * on uiProperty.
     */
    @Nullable
    Properties getWizardConfiguredProperties(@NotNull Path wizardConfig, String uiProperty) throws UpgradeValidationException {
        if (!Files.exists(wizardConfig)) return null;
        try {
            return ConfiguratorUtils.loadPropertiesFile(wizardConfig.toFile());
        } catch (Exception e) {
            String message = String.format("Invalid upgrade source location - config file %s not accessible: %s",
                    wizardConfig.toString(), e.getMessage());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_ACCESSIBLE
                    .toErrorInfo(Collections.<String, String>singletonMap("message", e.getMessage()),
                            message, uiProperty
                    )
            );
        }
    }

    @NotNull
    private Path getWizardConfiguredPropertiesPath(BundleEnvironment bundleEnv) {
        return getWizardConfiguredPropertiesPath(bundleEnv.getConfDir());
    }

    /**
     * Resolves to conf/internal/wizard-configured.properties under the given conf dir.
     */
    @NotNull
    Path getWizardConfiguredPropertiesPath(@NotNull Path oldConfDir) {
        return oldConfDir.resolve("internal").resolve("wizard-configured.properties");
    }

    /**
     * True only if KeystoreUtil opens the file with this password; any exception counts as false.
     */
    private boolean isValidKeystoreAndPassword(@NotNull final Path oldKeystorePath, @NotNull final String keystorePassword) {
        try {
            KeystoreUtil.loadKeyStore(oldKeystorePath, keystorePassword);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Subclass hook that applies a prepared backup to the new installation.
     */
    protected abstract void prepareUpdateFromBackup(@NotNull UpgradeSettings upgradeSettings,
                                                    @NotNull Path preparedLocation, UpgradeSource.Type type) throws UpgradeValidationException;


    /**
     * Relative paths are resolved against dataRootDirectory, and absolute ones are returned as
     * they are.
     */
    @NotNull
    final Path toAbsoluteBundlePath(@NotNull Path path, @NotNull Path dataRootDirectory) {
        if (path.isAbsolute()) {
            return path;
        } else {
            return dataRootDirectory.resolve(path);
        }
    }

    /**
     * Reads a directory property from the bundle properties and makes it absolute. A missing key
     * and an unparseable value each give their own error. A relative value such as data, with an
     * application data root of /srv/root, becomes /srv/root/data.
     */
    @NotNull private Path getAbsoluteBundleDir(@NotNull BundleEnvironment bundleEnv,
                                               @NotNull Properties bundleProperties,
                                               @NotNull BundleProperty dirProperty,
                                               @NotNull String property) throws UpgradeValidationException {
        String directoryAsString =
                bundleProperties.getProperty(dirProperty.getName());
        if (directoryAsString == null) {
            String developerMessage = String.format("Bundle config for %s does not contain property %s",
                    bundleEnv.getBundleHome().toString(), dirProperty.getName());
            throw new UpgradeValidationException(
                    constructPropertyIsNotFoundInOldConfigsError(dirProperty, developerMessage, property)
            );
        }
        Path dir;
        try {
            dir = Paths.get(directoryAsString);
        } catch (Exception e) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("product", wizardBackendConfig.getProductName());
            parameters.put("dir", bundleEnv.getBundleHome().toString());
            parameters.put("error", e.getMessage());
            throw new UpgradeValidationException(
                    ValidationError.BUNDLE_DATA_DIRECTORY_IS_INVALID.toErrorInfo(parameters,
                            "Path is invalid: " + e.getMessage(),
                            property));
        }
        if (!dir.isAbsolute()) {
            //we need to process that as a relative path in the application root dir
            Path dataRoot = bundleEnv.getApplicationDataRootDirectory();
            dir = dataRoot.resolve(directoryAsString);
        }
        return dir;
    }

    /**
     * Loads the installation's bundle.properties, failing if it is absent, and then resolves the
     * property.
     */
    @NotNull private Path getAbsoluteBundleDir(@NotNull BundleEnvironment bundleEnv,
                                               @NotNull BundleProperty dirProperty,
                                               @NotNull String property) throws UpgradeValidationException {
        Properties bundleProperties = loadBundlePropertiesFromInstallationDir(bundleEnv, property);
        return getAbsoluteBundleDir(bundleEnv, bundleProperties, dirProperty, property);
    }

    /**
     * Required variant: a missing bundle.properties is an error naming the installation.
     */
    @NotNull
    Properties loadBundlePropertiesFromInstallationDir(@NotNull BundleEnvironment bundleEnv, @NotNull String property) throws UpgradeValidationException {
        Path confDir = bundleEnv.getConfDir();
        Properties properties = loadBundlePropertiesFromConfDir(confDir, property);
        if (properties == null) {
            String message = String.format("Bundle config for %s cannot be determined", bundleEnv.getBundleHome().toString());
            throw new UpgradeValidationException(ValidationError.BUNDLE_CONFIG_NOT_FOUND_FROM_OLD_INSTALLATION_SOURCE.toErrorInfo(message, property));
        }
        return properties;
    }

    /**
     * Proposes the old directory value for reuse in the new installation, or returns null when it
     * should not be reused. It is always null for the DOCKER installation type, and null for the
     * data dir in JAR installs. Otherwise it is null unless the value is absolute and names an
     * existing directory or one that can be created.
     */
    @Nullable String getSuitableDirFromUpgradeSourceConfigs(@Nullable Properties bundleProperties,
                                                            @NotNull BundleProperty bundleProperty) {
        //old directories (data, conf, etc...) can be reused unless installed as Docker container; data dir is not reused in JAR mode
        if (bundleProperties != null && wizardBackendConfig.getInstallationType() != BundleInstallationType.DOCKER) {
            if (BundleInstallationType.JAR == wizardBackendConfig.getInstallationType() && BundleProperty.DATA_DIR == bundleProperty) {
                return null;
            }

            String oldDirectoryAsString = bundleProperties.getProperty(bundleProperty.getName());
            if (oldDirectoryAsString != null && checkIfDirResolvedFromUpgradeSourceIsReusable(oldDirectoryAsString)) {
                return oldDirectoryAsString;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Testing can create the directory on disk as a side effect of
     * checkIfExistingDirectoryOrCouldBeCreated.
     */
    final boolean checkIfDirResolvedFromUpgradeSourceIsReusable(@NotNull String oldDirectoryAsString) {
        Path oldDirectoryPath = null;
        try {
            oldDirectoryPath = Paths.get(oldDirectoryAsString);
        } catch (Exception e) {
            //just log info
            LOG.debug(String.format("Failed to parse directory %s taken from old upgrade source", oldDirectoryAsString));
        }

        return (wizardBackendConfig.getInstallationType() != BundleInstallationType.DOCKER) &&
                (oldDirectoryPath != null && oldDirectoryPath.isAbsolute() && checkIfExistingDirectoryOrCouldBeCreated(oldDirectoryPath));
    }

    /**
     * True for an existing directory and false for an existing non-directory. A missing path is
     * created with mkdirs to prove it can be. If its last name is internal, that last directory is
     * deleted again, while any parents created on the way remain.
     */
    private boolean checkIfExistingDirectoryOrCouldBeCreated(Path dir) {
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            return true;
        }
        if (!Files.exists(dir)) {
            boolean result = dir.toFile().mkdirs() && Files.isDirectory(dir);
            if (dir.toFile().getName().equals("internal")) {
                try {
                    Files.delete(dir);
                } catch (IOException e) {
                    LOG.debug("Failed to remove folder " + dir, e);
                }
            }
            return result;
        }

        return false;
    }

    /**
     * Backup location for old upgrade data: the old installation's backups directory plus
     * .backup.<previous full version>, for example backups/.backup.1.2.3 when the previous version
     * is 1.2.3.
     */
    @Override
    @NotNull
    public Path getOldUpgradeDataBackupDirectory(@NotNull Path installationDir) throws UpgradeValidationException {
        Path backupsDir = resolveDirFromInstallation(installationDir, BundleProperty.BACKUPS_DIR, "backupPath");
        return backupsDir.resolve(".backup." + wizardBackendConfig.getProductPreviousFullVersion());
    }

    @NotNull
    final Path resolveDirFromInstallation(@NotNull BundleEnvironment bundleEnv,
                                          @NotNull BundleProperty directoryProperty, @NotNull String uiProperty) throws UpgradeValidationException {
        // For the DOCKER installation type the old configs are ignored, and the default value for
        // the property name is used.
        if (BundleInstallationType.DOCKER == wizardBackendConfig.getInstallationType()) {
            return Paths.get(getFromDefaultsIfNull(null, directoryProperty.getName()));
        } else {
            return getAbsoluteBundleDir(bundleEnv, directoryProperty, uiProperty);
        }
    }

    @NotNull
    final Path resolveDirFromInstallation(@NotNull Path installationDir,
                                          @NotNull BundleProperty directoryProperty, @NotNull String uiProperty) throws UpgradeValidationException {
        // Convenience overload that builds the environment from the installation directory.
        BundleEnvironment bundleEnv = new BundleEnvironment(installationDir);
        return resolveDirFromInstallation(bundleEnv, directoryProperty, uiProperty);
    }


    /**
     * Moves old data aside and resets the configuration so the installation can be upgraded in
     * place. Data is handed to TreeConverter only when the data dir lies inside the application
     * data root or the install is JAR; its target is backupPath/data when a backupPath is given,
     * otherwise null. The data dir is then recreated. The conf dir is optionally copied to
     * backupPath/conf, followed by a second TreeConverter pass over conf. Each failure is reported
     * as an UpgradeValidationException tied to sourceLocation.
     */
    @Override
    public void backupAndCleanOldUpgradeData(@NotNull Path installationDir, @Nullable Path backupPath) throws UpgradeValidationException {
        BundleEnvironment bundleEnv = new BundleEnvironment(installationDir);

        Path dataDir = resolveDirFromInstallation(bundleEnv, BundleProperty.DATA_DIR,
                "sourceLocation");
        Path confDir = bundleEnv.getConfDir();

        if (dataDir.startsWith(bundleEnv.getApplicationDataRootDirectory()) ||
                BundleInstallationType.JAR == wizardBackendConfig.getInstallationType()) {
            Path newDataDir = null;
            if (backupPath != null) {
                newDataDir = backupPath.resolve("data");
                try {
                    Files.createDirectories(newDataDir);
                } catch (IOException e) {
                    String message = String.format("Cannot create backup data folder: %s",
                            e.getMessage());
                    throw new UpgradeValidationException(ValidationError.OLD_UPGRADE_DATA_BACKUP_FAILED_CANNOT_CREATE_DIR
                            .toErrorInfo(Collections.<String, String>singletonMap("message", message), "sourceLocation"));
                }
            }
            try {
                Map<Path, Path> rules = new HashMap<Path, Path>();
                // When conf lives inside the data dir, every child of the data dir except the one
                // ending in conf gets its own rule, so the conf tree is handled only by the second
                // pass.
                if (confDir.startsWith(dataDir)) {
                    DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir);
                    Throwable e = null;
                    try {
                        for (Path child : stream) {
                            if (!child.endsWith("conf")) {
                                // Entries from the directory stream are resolved against dataDir,
                                // and relativizing gives the child's name. For example, /d/logs
                                // becomes logs and then maps to backupPath/data/logs.
                                Path relativeChild = child.isAbsolute() ? dataDir.relativize(child) : child;
                                rules.put(dataDir.resolve(relativeChild),
                                        newDataDir != null ? newDataDir.resolve(relativeChild) : null);
                            }
                        }
                    } catch (Throwable e1) {
                        e = e1;
                        throw e1;
                    } finally {
                        if(stream != null) {
                            if(e != null) {
                                try {
                                    stream.close();
                                } catch(Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                            } else {
                                stream.close();
                            }
                        }

                    }
                } else {
                    // Otherwise the data dir forms one rule as a whole.
                    rules.put(dataDir, newDataDir);
                }
                new TreeConverter(rules).convert();
            } catch (IOException e) {
                String message = String.format("Cannot move or delete old upgrade data: %s", e.getMessage());
                throw new UpgradeValidationException(ValidationError.OLD_UPGRADE_DATA_BACKUP_FAILED_CANNOT_MOVE_OR_DELETE_DIR
                        .toErrorInfo(Collections.<String, String>singletonMap("message", message), "sourceLocation"));
            }
        }

        try {
            // Makes sure the data dir exists again after the first pass.
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            String message = String.format("Cannot create new data folder: %s",
                    e.getMessage());
            throw new UpgradeValidationException(ValidationError.OLD_UPGRADE_DATA_BACKUP_FAILED_CANNOT_CREATE_DIR
                    .toErrorInfo(Collections.<String, String>singletonMap("message", message), "sourceLocation"));
        }

        Path internalConfDir = bundleEnv.getInternalConfDir();
        // Launcher files are named after the product in lower case; for example, Foo gives
        // foo.jvmoptions and foo.launch.config.
        Path launcherJvmOptions = bundleEnv.getConfDir().resolve(
                wizardBackendConfig.getProductName().toLowerCase() + ".jvmoptions");
        Path launcherConfig = bundleEnv.getConfDir().resolve(
                wizardBackendConfig.getProductName().toLowerCase() + ".launch.config");

        Path wizardConfiguredProperties = bundleEnv.getWizardConfiguredPropertiesFile();

        Path newConfDir = null;
        if (backupPath != null) {
            newConfDir = backupPath.resolve("conf");
        }

        try {
            if (newConfDir != null) {
                // The conf backup is a full, unfiltered copy, made before any conf rule is
                // applied.
                copyWithReplacement(confDir, newConfDir);
            }
            // In the conf rules, conf itself and wizard-configured.properties map to null, while
            // internal, and the launcher files when present, map to themselves. When a dist
            // configs archive exists, it is unpacked into a fresh temporary folder that maps onto
            // conf.
            Map<Path, Path> rules = new HashMap<Path, Path>();
            rules.put(confDir, null);
            rules.put(internalConfDir, internalConfDir);
            if (Files.exists(launcherJvmOptions)) {
                rules.put(launcherJvmOptions, launcherJvmOptions);
            }
            if (Files.exists(launcherConfig)) {
                rules.put(launcherConfig, launcherConfig);
            }
            rules.put(wizardConfiguredProperties, null);
            Path distConfigsArchive = bundleEnv.getDistConfigs().toPath();
            if (Files.exists(distConfigsArchive)) {
                Path distConfigsTmpDir = Paths.get(System.getProperty("java.io.tmpdir"))
                        .resolve(getClass().getName() + "_tmp_" + UUID.randomUUID());
                CompressUtil.uncompressZip(distConfigsArchive, distConfigsTmpDir);
                rules.put(distConfigsTmpDir, confDir);
            }
            new TreeConverter(rules).convert();
        } catch (IOException e) {
            String message = String.format("Cannot copy or delete old upgrade configs: %s",
                    e.getMessage());
            throw new UpgradeValidationException(ValidationError.OLD_UPGRADE_DATA_BACKUP_FAILED_CANNOT_MOVE_OR_DELETE_DIR
                    .toErrorInfo(Collections.<String, String>singletonMap("message", message), "sourceLocation"));

        }
    }

    /**
     * Passes only when the folder is readable and has at least one entry, so an empty folder fails
     * the same way as an unreadable one. A non-directory gives a must-be-directory error, a
     * SecurityException counts as unreadable, and any other IOException becomes an inaccessible
     * error carrying its message.
     */
    void checkReadPermissions(@NotNull Path folder, @NotNull String property) throws UpgradeValidationException {
        boolean result;
        try {
            DirectoryStream<Path> stream = Files.newDirectoryStream(folder);
            Throwable e = null;
            try {
                result = Files.isReadable(folder) && stream.iterator().hasNext();
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if(stream != null) {
                    if(e != null) {
                        try {
                            stream.close();
                        } catch(Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        stream.close();
                    }
                }

            }

        } catch (NotDirectoryException e) {
            throw new UpgradeValidationException(ValidationError.LOCATION_MUST_BE_DIRECTORY.toErrorInfo(property));
        } catch (SecurityException ignore) {
            result = false;
        } catch (IOException e) {
            throw new UpgradeValidationException(writeAccessValidator.constructInaccessibleError(folder.toString(),
                    "Cannot check permissions of " + folder + ": " + e.getMessage(), property));
        }
        if (!result) {
            throw new UpgradeValidationException(writeAccessValidator.constructInaccessibleOrEmptyError(folder.toString(),
                    String.format("Folder %s is empty or is not accessible", folder), property));
        }
    }

    /**
     * Runs the read check first and then the write-access validator. A SecurityException from the
     * validator is reported as inaccessible.
     */
    void checkReadWritePermissions(@NotNull Path folder, @NotNull String property) throws UpgradeValidationException {
        checkReadPermissions(folder, property);
        try {
            ErrorInfo errorInfo = writeAccessValidator.checkPath(folder.toString(), property);
            if (errorInfo != null) {
                throw new UpgradeValidationException(errorInfo);
            }
        } catch (SecurityException e) {
            throw new UpgradeValidationException(writeAccessValidator.constructInaccessibleError(folder.toString(),
                    "Cannot check permissions of " + folder + ": " + e.getMessage(), property));
        }
    }

    /**
     * No minimum by default.
     */
    @Override
    @Nullable
    public String getMinimalCompatibleVersionForOldInstallationSource() {
        return null;
    }

    /**
     * Infers the source kind. A regular file is a backup archive, a directory containing
     * internal/conf is an old installation, and any other directory is an uncompressed backup.
     * These checks follow links, so a link to a file counts as an archive. Empty or unusable
     * paths, and any exception, produce errors and leave the type unset.
     */
    @Override
    @NotNull
    public TypeDetectionResult detectType(@Nullable String location) {
        TypeDetectionResult result = new TypeDetectionResult();
        ValidationResult validationResult = result.getValidationResult();

        String property = "sourceLocation";
        try {
            if (location == null || StringUtils.isEmpty(location)) {
                validationResult.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Upgrade source location not specified",
                        property));
                return result;
            }
            Path sourceLocation = Paths.get(location);

            if (!Files.exists(sourceLocation) || !Files.isReadable(sourceLocation)) {
                validationResult.addError(writeAccessValidator.constructInaccessibleOrNotExistError(location, "Directory " + sourceLocation
                        + " is either not accessible or doesn't exist", property));
            } else if (!(Files.isDirectory(sourceLocation) || Files.isRegularFile(sourceLocation) || Files.isSymbolicLink(sourceLocation))) {
                validationResult.addError(ValidationError.LOCATION_MUST_BE_FILE_OR_DIRECTORY.toErrorInfo(property));
            }
            if (validationResult.hasErrors()) return result;
            // A readable file is typed as an archive regardless of its extension; checkPath
            // enforces .zip or .tar.gz later.
            if (Files.isRegularFile(sourceLocation)) {
                result.setType(UpgradeSource.Type.BACKUP_ARCHIVE);
            } else if (Files.isDirectory(sourceLocation)) {
                if (isOldInstallationDir(sourceLocation)) {
                    result.setType(UpgradeSource.Type.OLD_INSTALL_DIR);
                } else {
                    result.setType(UpgradeSource.Type.BACKUP_UNCOMPRESSED);
                }
            }
        } catch (Exception e) {
            String message = String.format("Cannot detect upgrade source location %s: %s", location, e.getMessage());
            validationResult.addError(ValidationError.CANNOT_DETECT_UPGRADE_LOCATION_TYPE.toErrorInfo(message, property));
        }

        return result;
    }

    /**
     * An old installation is recognised by an internal/conf path inside it.
     */
    private boolean isOldInstallationDir(@NotNull Path sourceLocation) {
        return Files.exists(sourceLocation.resolve("internal")
                .resolve("conf"));
    }

    /**
     * The _BY_USER variant is chosen when an installation user is configured, and that user is
     * added under "user" next to the root directory.
     */
    @NotNull private ErrorInfo constructNotAccessibleOrNotExistAppDataRootDirectoryError(@NotNull BundleEnvironment bundleEnvironment,
                                                                                         @NotNull String developerMessage,
                                                                                         @Nullable String property) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("appDataRoot", bundleEnvironment.getApplicationDataRootDirectory().toString());
        String installationUser = wizardBackendConfig.getInstallationUser();
        if (installationUser != null) {
            parameters.put("user", installationUser);
            return ValidationError.BUNDLE_ROOT_APP_DATA_DIRECTORY_NOT_EXIST_OR_NOT_ACCESSIBLE_BY_USER.
                    toErrorInfo(parameters, developerMessage, property);
        } else {
            return ValidationError.BUNDLE_ROOT_APP_DATA_DIRECTORY_NOT_EXIST_OR_NOT_ACCESSIBLE.
                    toErrorInfo(parameters, developerMessage, property);
        }
    }

    /**
     * Carries product and dir parameters, plus the user when one is configured, which also selects
     * the _BY_USER code.
     */
    @NotNull final ErrorInfo constructNotAccessibleOrNotExistDataDirectoryFromOldInstallationError(@NotNull Path dataDir,
                                                                                                    @NotNull String developerMessage,
                                                                                                    @Nullable String property) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("product", wizardBackendConfig.getProductName());
        parameters.put("dir", dataDir.toString());
        String installationUser = wizardBackendConfig.getInstallationUser();
        if (installationUser != null) {
            parameters.put("user", installationUser);
            return ValidationError.BUNDLE_DATA_DIRECTORY_NOT_EXIST_OR_NOT_ACCESSIBLE_BY_USER.
                    toErrorInfo(parameters, developerMessage, property);
        } else {
            return ValidationError.BUNDLE_DATA_DIRECTORY_NOT_EXIST_OR_NOT_ACCESSIBLE.
                    toErrorInfo(parameters, developerMessage, property);
        }
    }

    /**
     * Same shape as the not-exist error, but with the empty-or-inaccessible codes.
     */
    @NotNull final ErrorInfo constructNotAccessibleOrEmptyDataDirectoryFromOldInstallationError(@NotNull Path dataDir,
                                                                                                 @NotNull String developerMessage,
                                                                                                 @Nullable String property) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("product", wizardBackendConfig.getProductName());
        parameters.put("dir", dataDir.toString());
        String installationUser = wizardBackendConfig.getInstallationUser();
        if (installationUser != null) {
            parameters.put("user", installationUser);
            return ValidationError.BUNDLE_DATA_DIRECTORY_IS_EMPTY_OR_NOT_ACCESSIBLE_BY_USER.
                    toErrorInfo(parameters, developerMessage, property);
        } else {
            return ValidationError.BUNDLE_DATA_DIRECTORY_IS_EMPTY_OR_NOT_ACCESSIBLE.
                    toErrorInfo(parameters, developerMessage, property);
        }
    }

    /**
     * Names the missing key under the "property" parameter.
     */
    @NotNull private ErrorInfo constructPropertyIsNotFoundInOldConfigsError(@NotNull BundleProperty bundleProperty,
                                                                            @NotNull String developerMessage,
                                                                            @Nullable String property) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("property", bundleProperty.getName());
        return ValidationError.BUNDLE_PROPERTY_IS_ABSENT_IN_OLD_CONFIGS.toErrorInfo(parameters, developerMessage, property);
    }

    /**
     * By default no location is treated as an old data dir.
     */
    @Override
    public boolean canBeOldDataDir(@NotNull Path location) {
        return false;
    }

    /**
     * Reads the listen address, port, redirect flag, redirect port and secure mode from the old
     * bundle properties. Any absent key is null, and the overload fills it from the defaults.
     */
    void extractConnectorSettings(UpgradeSettings upgradeSettings, @NotNull Properties bundleProperties) {
        String listenAddress = bundleProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
        String listenPort = bundleProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
        String redirectFromHttpFlag = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName());
        String nonSecureRedirectListenPort = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
        String secureMode = bundleProperties.getProperty(BundleProperty.SECURE_MODE.getName());
        extractConnectorSettings(upgradeSettings, listenAddress, listenPort, redirectFromHttpFlag,
                nonSecureRedirectListenPort, secureMode);
    }

    /**
     * Builds HTTP or HTTPS connector settings from the old values, falling back to bundleDefaults
     * value by value, and a missing secure mode takes the default mode. In DISABLE mode the old
     * listen port becomes the non-secure port and the secure values are defaults only. In TLS mode
     * the old listen port is the secure port, and the redirect port and flag come from the old
     * configs. Any other mode string throws IllegalStateException. The chosen values are also
     * stored as the settings' defaults.
     */
    void extractConnectorSettings(UpgradeSettings upgradeSettings, String extractedListenAddress, String extractedListenPort,
                                  String extractedRedirectionFromHttpFlag, String extractedNonSecureRedirectListenPort,
                                  String extractedSecureMode) {
        String defaultNonSecureListenPort;
        String defaultSecureListenPort;
        boolean defaultTlsRedirectionFromHttpFlag;

        ServerConnectorModeSettings serverConnectorModeSettings;
        //take secure mode, if it's absent - use default value
        String secureMode = extractedSecureMode != null ? extractedSecureMode :
                bundleDefaults.getSecureMode().getName();
        if (SecureMode.DISABLE.getName().equals(secureMode)) {
            defaultNonSecureListenPort = getFromDefaultsIfNull(extractedListenPort, "defaultNonSecureListenPort");
            defaultSecureListenPort = getFromDefaultsIfNull(null, "defaultSecureListenPort");
            defaultTlsRedirectionFromHttpFlag = Boolean.valueOf(getFromDefaultsIfNull(null, BundleProperty.
                    TLS_REDIRECT_FROM_HTTP_FLAG.
                    getName()));
            HttpModeSettings settings = new HttpModeSettings();
            settings.setNonSecureListenPort(defaultNonSecureListenPort);
            serverConnectorModeSettings = settings;
        } else if (SecureMode.TLS.getName().equals(secureMode)) {
            defaultNonSecureListenPort = getFromDefaultsIfNull(extractedNonSecureRedirectListenPort, "defaultNonSecureListenPort");
            defaultSecureListenPort = getFromDefaultsIfNull(extractedListenPort, "defaultSecureListenPort");
            defaultTlsRedirectionFromHttpFlag = Boolean.valueOf(getFromDefaultsIfNull(extractedRedirectionFromHttpFlag, BundleProperty.
                    TLS_REDIRECT_FROM_HTTP_FLAG.
                    getName()));
            HttpsModeSettings settings = new HttpsModeSettings();
            settings.setSecureListenPort(defaultSecureListenPort);
            settings.setNonSecureRedirectListenPort(defaultNonSecureListenPort);
            settings.setRedirectionFromHttpEnabled(defaultTlsRedirectionFromHttpFlag);
            serverConnectorModeSettings = settings;
        } else {
            throw new IllegalStateException("Unsupported secure mode: " + secureMode);
        }
        serverConnectorModeSettings.setDefaultSecureListenPort(defaultSecureListenPort);
        serverConnectorModeSettings.setDefaultNonSecureListenPort(defaultNonSecureListenPort);
        serverConnectorModeSettings.setDefaultRedirectionFromHttpFlag(defaultTlsRedirectionFromHttpFlag);
        // The listen address is applied in both modes.
        String listenAddress = getFromDefaultsIfNull(extractedListenAddress, BundleProperty.LISTEN_ADDRESS.getName());
        serverConnectorModeSettings.setListenAddress(listenAddress);
        upgradeSettings.setServerConnectorModeSettings(serverConnectorModeSettings);
    }

    /**
     * For any mode other than DISABLE, extracts the old keystore into the context together with
     * its validation result. The old-certificate flag is set only when reading and validation both
     * succeeded, and the settings receive just the content's empty form. With DISABLE, the
     * settings get an empty KeyStoreContent and the context is left untouched.
     */
    private void fillSecureContent(@NotNull UpgradeSettings upgradeSettings,
                                   @NotNull Path keystorePath, @Nullable String keystorePassword,
                                   @NotNull SecureMode secureMode,
                                   @NotNull UpgradeSettingsContext upgradeSettingsContext) {
        if (SecureMode.DISABLE != secureMode) {
            ValidationResult validationResult = new ValidationResult();
            SecureContent secureContent = extractSecureContent(keystorePath, keystorePassword, validationResult);
            // Content validation is skipped when reading failed, since the content would then be
            // empty.
            if (!validationResult.hasErrors()) {
                //we cannot use old keystore if it's state is incorrect
                secureContent.validate(validationResult);
            }
            upgradeSettingsContext.setExtractedSecureContent(secureContent, validationResult);
            upgradeSettings.setUseOldServerCertFlag(!validationResult.hasErrors());
            upgradeSettings.setSecureContent(secureContent.createEmptyContent());
        } else {
            upgradeSettings.setSecureContent(new KeyStoreContent());
        }
    }

    /**
     * Fills a KeyStoreContent with the Base64 keystore under the fixed file name keystore.jks and
     * the alias secureKeyStoreAlias, using the keystore password for both. The content stays empty
     * when the file could not be read.
     */
    private SecureContent extractSecureContent(@NotNull final Path keystorePath,
                                               @Nullable final String keystorePassword,
                                               @NotNull ValidationResult validationResult) {

        KeyStoreContent keyStoreContent = new KeyStoreContent();
        String keyStoreFileContent = readKeyStore(keystorePath, validationResult);
        if (keyStoreFileContent != null) {
            // use default keystore name
            keyStoreContent.setKeyStoreFileName("keystore.jks");
            keyStoreContent.setKeyStoreFile(keyStoreFileContent);
            keyStoreContent.setSecureKeystorePassword(keystorePassword);
            // use default "secureKeyStoreAlias" as alias name
            keyStoreContent.setSecureKeyStoreAlias("secureKeyStoreAlias");
            // use the same password as keystore
            keyStoreContent.setAliasPassword(keystorePassword);
        }
        return keyStoreContent;
    }

    /**
     * Returns the file as Base64 text. Otherwise it returns null after adding
     * FAILED_TO_LOAD_FROM_FILE for a read error, or FILE_IS_MISSING for an absent file, both on
     * keyStoreFileName.
     */
    private static String readKeyStore(@NotNull final Path path, @NotNull ValidationResult validationResult) {
        if (Files.exists(path)) {
            try {
                return Base64.toBase64String(Files.readAllBytes(path));
            } catch (IOException e) {
                LoggerFactory.getLogger(SecureContent.class.getName()).debug("Failed to read from existing file " +
                        path, e);
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("loadedEntityName", "keystore");
                parameters.put("message", path.getFileName().toString() + " doesn't exist");
                validationResult.addError(ValidationError.FAILED_TO_LOAD_FROM_FILE.
                        toErrorInfo(parameters, "keyStoreFileName"));
            }
        } else {
            validationResult.addError(ValidationError.FILE_IS_MISSING.
                    toErrorInfo(Collections.singletonMap("loadedEntityName", "keystore"),
                            "keyStoreFileName"));
        }
        return null;
    }

    /**
     * True when the directory has no entries; only the first entry is fetched. Throws IOException,
     * including NotDirectoryException, when dir cannot be listed.
     */
    protected final boolean isEmptyDirectory(@NotNull final Path dir) throws IOException {
        DirectoryStream<Path> stream = Files.newDirectoryStream(dir);
        Throwable e = null;
        try {
            return !stream.iterator().hasNext();
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if(stream != null) {
                if(e != null) {
                    try {
                        stream.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    stream.close();
                }
            }

        }
    }

}
