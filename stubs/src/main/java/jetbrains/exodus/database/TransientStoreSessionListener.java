// Stand-in for the entity store library's TransientStoreSessionListener: hooks around a session's flush.
package jetbrains.exodus.database;

import java.util.Set;

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;

public interface TransientStoreSessionListener {
    /** Before the constraints are checked; changes made here are flushed too. */
    default void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {}

    default void beforeFlushAfterConstraints(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {}

    default void afterConstraintsFail(TransientStoreSession session, Set<DataIntegrityViolationException> exceptions) {}

    /** After the changes are saved. */
    default void flushed(TransientStoreSession session, Set<TransientEntityChange> changedEntities) {}
}
