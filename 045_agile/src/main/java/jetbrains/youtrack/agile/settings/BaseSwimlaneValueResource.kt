package jetbrains.youtrack.agile.settings

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.youtrack.agile.Localization

/** One value of a board's issue swimlanes: replaced or removed by those who may update the board. */
abstract class BaseSwimlaneValueResource(value: SwimlaneValue, private val settings: IssueBasedSwimlaneSettings) : SingleEditableValueResource<SwimlaneValue>(value) {
    /**
     * Deleting a value needs the right to update the whole board.
     */
    override fun assertDeleteAccess() {
        if (!settings.canUpdate()) throw ForbiddenException(Localization.cantUpdateBoard())
    }

    /**
     * Replacing a value is checked the same way as deleting it.
     */
    override fun assertReplaceAccess() = assertDeleteAccess()
}
