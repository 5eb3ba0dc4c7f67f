/*
 * Blocks converting a custom field prototype from single to multiple values while any agile board
 * uses it. A board may use it as its state prototype or as the field of attribute-based swimlanes.
 * The check throws a LogicException naming the first such board found.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.complex.common.SingleToMultipleConverterCheckers.AssertChecker
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class AgileAwareSingleToMultipleConverterChecker : AssertChecker {
    override fun assertCanConvert(prototype: XdCustomFieldPrototype) {
        // The state check runs first, so a board using the prototype both ways is reported for its
        // state.
        val stateError = XdAgile.query(XdAgile::statePrototype eq prototype).firstOrNull()
        if (stateError != null) {
            throw LogicException(Localization.cantConvertBecauseOfStatePrototype(stateError.name))
        }
        // The settings' parent is taken so that the message names the owning board.
        val swimlaneError = XdAttributeBasedSwimlaneSettings.query(XdAttributeBasedSwimlaneSettings::field eq prototype).firstOrNull()?.parent
        if (swimlaneError != null) {
            throw LogicException(Localization.cantConvertBecauseOfSwimlanes(swimlaneError.name))
        }
    }
}
