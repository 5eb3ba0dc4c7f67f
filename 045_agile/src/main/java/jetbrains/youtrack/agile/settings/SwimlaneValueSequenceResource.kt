/*
 * Exposes the swimlane values of an IssueBasedSwimlaneSettings as a child-entity sequence
 * resource. Per-element set, and create, both write through property.get(parent), so changes land
 * in the settings' own collection rather than in the submitted object. Each stored value is
 * rebuilt from the incoming name and bound to parent.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.exception.require
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

@Suppress("UNCHECKED_CAST")
class SwimlaneValueSequenceResource(@Suppress("UNUSED_PARAMETER") property: KMutableProperty1<IssueBasedSwimlaneSettings, MutableCollection<SwimlaneValue>>,
                                    @Suppress("UNUSED_PARAMETER") parent: IssueBasedSwimlaneSettings,
                                    @Suppress("UNUSED_PARAMETER") meta: MetaData<*, *>,
                                    superEntity: Entity, superProperty: KProperty1<IssueBasedSwimlaneSettings, *>,
                                    superMeta: MetaData<*, *>)
    : ChildEntitySequenceResource<IssueBasedSwimlaneSettings, SwimlaneValue>(superEntity as IssueBasedSwimlaneSettings,
        superProperty as KProperty1<IssueBasedSwimlaneSettings, MutableCollection<SwimlaneValue>>,
        superMeta as MetaData<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>>) {

    /**
     * Set replaces in place: the old element is removed first, then a rebuilt value is added. A
     * null value therefore just removes the element. Setting A to C in [A, B] leaves B and C.
     */
    override fun getElementResource(element: SwimlaneValue): Any {
        return object : BaseSwimlaneValueResource(element, parent) {
            override fun doSet(value: SwimlaneValue?): SwimlaneValue? {
                val values = property.get(parent)
                values.remove(element)
                if (value != null) {
                    require(value, SwimlaneValue::name)
                    // Only the name is carried into the new value, so any other data on the
                    // submitted value is dropped.
                    val newValue = SwimlaneValue(value.name, parent)
                    values.add(newValue)
                    return newValue
                }
                return null
            }
        }
    }

    /**
     * The name is passed to require before anything is stored, so create never appends a value
     * that fails that check.
     */
    override fun doCreate(entity: SwimlaneValue): SwimlaneValue {
        require(entity, SwimlaneValue::name)
        return SwimlaneValue(entity.name, parent).also {
            property.get(parent).add(it)
        }
    }

    override fun doDelete(entity: SwimlaneValue) {
    }

}
