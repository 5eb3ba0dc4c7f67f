package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.entitystore.Entity

/** Told of each changed issue before the workflows run on it, in the transaction that changes it. */
interface BeforeWorkflowListener {
    /**
     * This runs inside the changing transaction, so what it changes goes with the issue's own
     * changes.
     */
    fun onBeforeWorkflowExecuted(issue: Entity)
}
