/*
 * Turns an iterable of custom field prototypes into an iterable of REST CustomField objects
 * without building a list, because each element is converted only when next pulls it from the
 * source.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase

// Lazily wraps each prototype's entity as a REST custom field
internal fun Iterable<XdCustomFieldPrototype>.adapt(): Iterable<CustomField> {
    return object : Iterable<jetbrains.charisma.customfields.rest.CustomField> {
        public override fun iterator(): Iterator<CustomField> {
            return object : Iterator<jetbrains.charisma.customfields.rest.CustomField> {
                /**
                 * Every call to iterator() opens a fresh source iterator, so the result can be
                 * traversed again if the source allows it.
                 */
                private val itr = this@adapt.iterator()
                public override fun hasNext(): Boolean {
                    return this.itr.hasNext()
                }

                /**
                 * wrap runs again on every traversal, and when the source is exhausted its next
                 * throws just as it would on its own.
                 */
                public override fun next(): CustomField {
                    return XodusDatabase.wrap(CustomField::class.java, this.itr.next().entity)
                }
            }
        }
    }
}
