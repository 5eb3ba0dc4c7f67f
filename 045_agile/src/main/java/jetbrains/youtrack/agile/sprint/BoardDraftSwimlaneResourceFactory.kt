package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory

/** Serves the user's draft of a new swimlane issue on a board, with its properties below it. */
object BoardDraftSwimlaneResourceFactory : ReadOnlyResourceFactory<Entity, Issue?> by SingleValueResourceFactory()
