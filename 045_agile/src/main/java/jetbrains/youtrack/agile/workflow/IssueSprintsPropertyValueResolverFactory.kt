/*
 * A Spring component that hooks the sprints resolver into workflow property resolution. It claims
 * the "sprints" property on issue entities. For each request it builds a new
 * IssueSprintsPropertyValueResolver, bound to the given project entity after converting it to its
 * persistent project type.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class IssueSprintsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    override fun getTypeName(): String = XdIssue.entityType

    override fun getPropertyName(): String = IssueSprintsPropertyValueResolver.SPRINTS

    override fun create(
        iterableWrapperFactory: IterableWrapperFactory?,
        project: Entity,
        entityMetaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver {
        return IssueSprintsPropertyValueResolver(iterableWrapperFactory, project.toXd())
    }
}
