/*
 * Wraps an XdCardFieldPresentation enum value as a REST entity, used as the type of
 * CardField.presentation.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.card.XdCardFieldPresentation
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import kotlinx.dnq.toXd

open class CardFieldPresentation : EnumXdEntity() {
    override val xdEntity: XdCardFieldPresentation get() = entity.toXd<XdCardFieldPresentation>()
}
