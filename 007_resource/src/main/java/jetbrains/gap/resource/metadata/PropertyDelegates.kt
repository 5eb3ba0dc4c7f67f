/*
 * Builds metadata with no name override and no resource factory.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

fun <Source : Entity, Target> simple(): PropertyMetaData<Source, Target> =
        PropertyMetaData(null, null)
