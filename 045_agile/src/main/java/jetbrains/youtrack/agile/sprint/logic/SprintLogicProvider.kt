package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import org.springframework.stereotype.Service

/** The sprint logic of a board: by its sync field when it has one, else by hand. */
@Service("sprintLogicProvider")
class SprintLogicProvider {
    /**
     * A new logic is made on every call, so it follows the board's sync field as it is at that
     * moment.
     */
    fun getSprintLogic(agile: XdAgile): SprintLogic =
            if (agile.sprintSyncField != null) FieldSprintLogicImpl(agile) else ExplicitSprintLogic(agile)
}
