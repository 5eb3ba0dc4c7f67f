/*
 * Adds an "id" path segment to a method doc reference, using the stored agileId as its value.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class AgileIdPathSegmentSecond(val agileId: String) : Function1<GapMethodDocRef, Unit> {
    override fun invoke(it: GapMethodDocRef) {
        it.pathSegment("id") { agileId }
    }
}
