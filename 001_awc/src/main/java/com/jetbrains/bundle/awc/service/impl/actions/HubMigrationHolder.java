/*
 * Owns the single in-memory Migration, loaded from the AdminConsoleExtension at construction, and
 * guards it with a ReentrantReadWriteLock. Write callbacks mutate it under the write lock and then
 * persist it through the extension. Read callbacks and the getters hold the read lock.
 * initMigrationState changes memory only, while clearing drops the object and deletes the stored
 * copy. A servlet listener clears the state, with the backup flag set, each time the web context
 * starts.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HubMigrationHolder {
    private final ReentrantReadWriteLock migrationStateLock = new ReentrantReadWriteLock();
    /**
     * Null means no migration exists; exists() and getMigrationCopy rely on this.
     */
    private Migration myMigration;
    private final AdminConsoleExtension myAdminConsoleExtension;


    public HubMigrationHolder(@NotNull AdminConsoleExtension adminConsoleExtension) {
        myAdminConsoleExtension = adminConsoleExtension;
        myMigration = adminConsoleExtension.getMigration();
    }

    /**
     * The callback receives null if no migration exists. If the callback throws, nothing is
     * stored; the finally block still releases the lock.
     */
    final void write(WriteMigration callableWrite) throws AdminConsoleException {
        try {
            migrationStateLock.writeLock().lock();
            callableWrite.call(myMigration);
            myAdminConsoleExtension.storeMigration(myMigration);
        } finally {
            migrationStateLock.writeLock().unlock();
        }
    }

    final <K> K read(ReadMigration<K> callableRead) throws AdminConsoleException {
        try {
            migrationStateLock.readLock().lock();
            return callableRead.call(myMigration);
        } finally {
            migrationStateLock.readLock().unlock();
        }
    }

    /**
     * Existing fields of a reused migration, such as the service id, are kept. No storeMigration
     * call is made here, so the change stays in memory until a later write.
     */
    final void initMigrationState(@NotNull String hubUrl, boolean relinkAfterImport) {
        try {
            migrationStateLock.writeLock().lock();
            if (myMigration == null) {
                myMigration = new Migration();
            }
            myMigration.setExternalHubUrl(hubUrl);
            myMigration.setIsRelinkAfterImport(relinkAfterImport);
            myMigration.setIsActive(true);
        } finally {
            migrationStateLock.writeLock().unlock();
        }
    }

    final void clearMigrationState() {
        clearMigrationState(false);
    }

    /**
     * The backup flag is passed straight to deleteMigration: false from actions, true from the
     * startup listener.
     */
    private void clearMigrationState(boolean backup) {
        try {
            migrationStateLock.writeLock().lock();
            myMigration = null;
            myAdminConsoleExtension.deleteMigration(backup);
        } finally {
            migrationStateLock.writeLock().unlock();
        }
    }

    /**
     * Returns the live reference; the read lock covers only reading the field, so the caller's
     * later use of the object is unsynchronized.
     */
    final MigrationInterface getMigration() {
        try {
            migrationStateLock.readLock().lock();
            return myMigration;
        } finally {
            migrationStateLock.readLock().unlock();
        }
    }

    /**
     * The clone is taken under the read lock, so it cannot observe a write that is halfway done.
     */
    final MigrationInterface getMigrationCopy() {
        try {
            migrationStateLock.readLock().lock();
            return myMigration != null ? myMigration.clone() : null;
        } finally {
            migrationStateLock.readLock().unlock();
        }
    }

    final boolean exists() {
        try {
            migrationStateLock.readLock().lock();
            return myMigration != null;
        } finally {
            migrationStateLock.readLock().unlock();
        }
    }

    final AdminConsoleExtension getAdminConsoleExtension() {
        return myAdminConsoleExtension;
    }

    /**
     * E lets call declare a checked exception; both subclasses below fix it to
     * AdminConsoleException.
     */
    protected interface Callable<M extends MigrationInterface, V, E extends Throwable> {
        V call(M migration) throws E;
    }

    /**
     * Write callbacks receive the concrete Migration so they can call setters; read callbacks get
     * only MigrationInterface.
     */
    protected abstract static class WriteMigration implements Callable<Migration, Void, AdminConsoleException> {
    }

    protected abstract static class ReadMigration<T> implements Callable<MigrationInterface, T, AdminConsoleException> {
    }


    @Component
    public static class ResetMigrationOnStartUpContextListener implements ServletContextListener {
        @Autowired
        HubMigrationHolder myHubMigrationHolder;

        @Override
        public void contextInitialized(ServletContextEvent sce) {
            // The @Autowired field is filled by autowiring this instance from the web application
            // context before it is used; the call fails if no context is registered.
            WebApplicationContextUtils.getRequiredWebApplicationContext(sce.getServletContext())
                    .getAutowireCapableBeanFactory().autowireBean(this);
            myHubMigrationHolder.clearMigrationState(true);
        }

        @Override
        public void contextDestroyed(ServletContextEvent sce) {
        }

    }

}
