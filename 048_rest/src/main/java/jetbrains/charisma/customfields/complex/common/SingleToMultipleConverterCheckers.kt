package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

/** The checks that a part makes before a single-value field becomes a many-value one. */
object SingleToMultipleConverterCheckers {
    /** Refuses the conversion (throws) while the part needs the field to hold one value. */
    interface AssertChecker {
        /**
         * A normal return lets the conversion go on; the refusal is the thrown exception.
         */
        fun assertCanConvert(prototype: XdCustomFieldPrototype)
    }
}
