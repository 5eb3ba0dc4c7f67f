package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

/** Told when one custom field replaces another everywhere, so a part can point what it keeps at the new one. */
interface CustomFieldPrototypeReplaceListener {
    /**
     * [from] is the field that goes away; [to] is the one that takes its place.
     */
    fun replace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype)
}
