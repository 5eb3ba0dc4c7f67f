/*
 * Hands out the shared ANCIENT_TIMES release marker each time it is invoked.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.ReleasedBuild

object AncientTimesBuild : Function0<ReleasedBuild> {
  override fun invoke(): ReleasedBuild = ReleasedBuild.ANCIENT_TIMES
}
