package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IField

/** A value of a field on a board (a column value, a swimlane value). */
interface AttributeValue {
    val name: String?

    val field: IField

    val agileEntity: XdAgile

    /**
     * False unless an implementing class overrides it.
     */
    val isResolved: Boolean get() = false
}
