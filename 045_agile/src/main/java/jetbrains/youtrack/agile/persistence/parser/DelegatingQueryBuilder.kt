/*
 * Wraps another QueryBuilder and forwards every append call to it, so a subclass can override
 * selected calls and inherit the rest. Each append replaces the stored delegate with whatever the
 * wrapped builder returns, then returns this wrapper. Because of that, chained calls keep passing
 * through any overrides instead of escaping to the inner builder. toQuery reads the latest
 * delegate, so it reflects all appends made before it.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.parser.search.QueryBuilder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

/**
 * delegate is protected and mutable so subclasses can read it, and it is reassigned after every
 * append call.
 */
open class DelegatingQueryBuilder(protected var delegate: QueryBuilder) : QueryBuilder {

    override fun appendBy(user: Entity): QueryBuilder {
        // The returned builder is stored in case the inner one returns a different instance rather
        // than itself; ignoring the result would lose that append from the final query.
        delegate = delegate.appendBy(user)
        return this
    }

    override fun appendVoter(user: Entity): QueryBuilder {
        delegate = delegate.appendVoter(user)
        return this
    }

    override fun appendProject(project: Entity): QueryBuilder {
        delegate = delegate.appendProject(project)
        return this
    }

    override fun appendTag(tag: Entity): QueryBuilder {
        delegate = delegate.appendTag(tag)
        return this
    }

    override fun appendIssueFolder(folder: Entity): QueryBuilder {
        delegate = delegate.appendIssueFolder(folder)
        return this
    }

    /**
     * The IField and String overloads of the has-checks are forwarded separately, so overriding
     * one overload leaves the other unchanged.
     */
    override fun appendPositiveHas(field: IField): QueryBuilder {
        delegate = delegate.appendPositiveHas(field)
        return this
    }

    override fun appendNegativeHas(field: IField): QueryBuilder {
        delegate = delegate.appendNegativeHas(field)
        return this
    }

    override fun appendLinks(issue: Entity): QueryBuilder {
        delegate = delegate.appendLinks(issue)
        return this
    }

    override fun appendPositiveAloneValue(value: String): QueryBuilder {
        delegate = delegate.appendPositiveAloneValue(value)
        return this
    }

    override fun appendNegativeAloneValue(value: String): QueryBuilder {
        delegate = delegate.appendNegativeAloneValue(value)
        return this
    }

    override fun append(field: IField, value: String): QueryBuilder {
        delegate = delegate.append(field, value)
        return this
    }

    override fun appendPositive(field: String, value: String): QueryBuilder {
        delegate = delegate.appendPositive(field, value)
        return this
    }

    override fun appendNegative(field: String, value: String): QueryBuilder {
        delegate = delegate.appendNegative(field, value)
        return this
    }

    override fun appendPositiveHas(field: String): QueryBuilder {
        delegate = delegate.appendPositiveHas(field)
        return this
    }

    override fun appendNegativeHas(field: String): QueryBuilder {
        delegate = delegate.appendNegativeHas(field)
        return this
    }

    /**
     * Nothing is added here; the text comes entirely from the delegate's current state.
     */
    override fun toQuery(): String {
        return delegate.toQuery()
    }
}
