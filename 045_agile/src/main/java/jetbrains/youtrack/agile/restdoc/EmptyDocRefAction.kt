/*
 * Accepts a method doc reference and does nothing, leaving it unchanged.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

object EmptyDocRefAction : Function1<GapMethodDocRef, Unit> {
    override fun invoke(it: GapMethodDocRef) {
    }
}
