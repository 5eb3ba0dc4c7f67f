package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IField

/** A value that a board's column field can take in the board's projects, offered for new columns. */
open class AvailableAttributeValue(
        override val name: String? = null,
        @get:JsonIgnore val agile: Agile? = null,
        @get:JsonIgnore private val categorizedField: IField? = null
) : DelegateProvider<AvailableAttributeValue>(), AttributeValue {
    /**
     * The name doubles as the id, so two values with the same name share one id.
     */
    override val id: String get() = name ?: ""

    /**
     * Throws when the value was built without a field.
     */
    @get:JsonIgnore
    override val field: IField get() = categorizedField!!

    /**
     * Throws when the value was built without a board.
     */
    @get:JsonIgnore
    override val agileEntity: XdAgile get() = agile!!.xdEntity
}
