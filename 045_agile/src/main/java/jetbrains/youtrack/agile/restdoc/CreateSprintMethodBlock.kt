/*
 * Attaches the sprint creation description to whatever method documentation reference it receives.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

object CreateSprintMethodBlock : Function1<GapMethodDocRef, Unit> {
  override fun invoke(receiver: GapMethodDocRef) {
    receiver.doc(CreateSprintDoc)
  }
}
