package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider

/** A colour of the palette that the tracker shows values in, named by its index (0 is no colour). */
open class FieldStyle(@get:JsonIgnore val index: Int = 0) : DelegateProvider<FieldStyle>() {
    /**
     * The id is the index as text: index 3 gives "3".
     */
    override val id: String get() = index.toString()
}
