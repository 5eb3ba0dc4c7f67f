package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

/**
 * Fills the documented method's "id" path segment with the sprint id captured at construction,
 * which a lambda returns.
 */
class SprintIdPathSegment(private val sprintId: String) : Function1<GapMethodDocRef, Unit> {
  override fun invoke(receiver: GapMethodDocRef) {
    receiver.pathSegment("id") { sprintId }
  }
}
