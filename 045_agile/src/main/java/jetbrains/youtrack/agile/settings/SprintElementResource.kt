package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Sprint

/** One sprint of a board: read, updated, replaced and deleted through the board's sprints; its properties below it. */
@Suppress("UNCHECKED_CAST")
class SprintElementResource(
        @Suppress("UNUSED_PARAMETER") outer: SprintSubResource,
        @Suppress("UNUSED_PARAMETER") element: Sprint,
        entity: Sprint,
        resource: SprintSubResource,
        meta: MetaData<*, *>
) : ChildEntitySequenceElementResource<Agile, Sprint>(entity, resource, meta as MetaData<Agile, Collection<Sprint>>),
        DelegateBasedSubResourceGetter<Sprint>
