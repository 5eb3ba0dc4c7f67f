/*
 * Builds a new state machine bound to this migration on each call.
 */
@file:JvmName("StateMachineUtils")

package jetbrains.jetpass.hub2hub.dnq.stateMachine

import jetbrains.jetpass.hub2hub.dnq.XdHubMigration

fun XdHubMigration.getStateMachine(): HubMigrationSM {
    return HubMigrationSMImpl(this)
}
