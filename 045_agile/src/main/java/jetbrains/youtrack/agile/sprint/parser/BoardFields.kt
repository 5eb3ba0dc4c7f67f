package jetbrains.youtrack.agile.sprint.parser

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.api.parser.IField

/** The search field of the board's sprints ("Board X"). */
fun XdAgile.findFilterField(): IField = BoardSprintField(this)
