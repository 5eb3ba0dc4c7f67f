/*
 * Leaves the given method reference unchanged, for callers that require some configuration block.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

object EmptyMethodDocRefBlock : Function1<GapMethodDocRef, Unit> {
  override fun invoke(receiver: GapMethodDocRef) {
  }
}
