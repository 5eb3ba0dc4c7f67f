/*
 * Builds the sub-resource for a board's column collection on the Xodus child-sequence resource,
 * changing only how columns are created and how each element is served.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import kotlin.reflect.KMutableProperty1

/** Serves the columns of a board: listed, added as the last column, read, updated and deleted one by one. */
object AgileColumns : ResourceFactory<ColumnSettings, Collection<AgileColumn>> {
    override fun getSubResourceForEntity(parent: ColumnSettings, property: KMutableProperty1<ColumnSettings, Collection<AgileColumn>>,
                                         meta: MetaData<ColumnSettings, Collection<AgileColumn>>): Any =
            object : XodusChildEntitySequenceResource<ColumnSettings, AgileColumn>(parent, property, meta, AgileColumn::class.java) {
                // Sets the ordinal to the column count minus one, read after the parent creation.
                // When that count includes the new column, three older columns give it ordinal 3,
                // the last place.
                override fun doCreate(entity: AgileColumn): AgileColumn =
                        super.doCreate(entity).also { it.ordinal = parent.columns.size - 1 }

                // Each column is served by a plain child element resource with the same metadata.
                override fun getElementResource(element: AgileColumn): Any = ChildEntitySequenceElementResource(element, this, meta)
            }
}
