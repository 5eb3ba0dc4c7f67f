/*
 * Extension helpers that link DNQ queries and entities to API items through a JetPassReadOnlyDAO.
 * Queries are narrowed by the DAO's security filter, placed in an EntitySequence tied to the DAO's
 * query executor, and each entity is wrapped into its API item. Permission checks ask the DAO's
 * security object. On refusal they throw a SecurityViolationException carrying the operation, the
 * API type and the item's key fields. Resolving works the other way, from an API item back to its
 * entity through the DAO.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.sequence.EntitySequence
import jetbrains.jetpass.dao.dnq.api.sequence.EntityTransformSequence
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

// extensions

fun <I : IdItem, E : XdEntity> XdQuery<out E>.toSequence(dao: JetPassReadOnlyDAO<I, E>): Sequence<I> {
    // The query is narrowed by the security filter before it is wrapped, so wrapEntity only
    // receives entities from the filtered query.
    val secured = dao.security.filter(this)
    return EntityTransformSequence(EntitySequence(secured, dao.queryExecutor), dao::wrapEntity)
}

/**
 * Security defaults to the executor's own, so passing only an executor still filters; with
 * neither, the query passes through unfiltered.
 */
fun <I : IdItem, XD : XdEntity> XdQuery<out XD>.toSequence(queryExecutor: QueryExecutor<XD>? = null,
                                                           security: Security<XD>? = queryExecutor?.security,
                                                           transform: (XD) -> I): Sequence<I> {
    val secured = security?.filter(this) ?: this
    return EntityTransformSequence(EntitySequence(secured, queryExecutor), transform)
}

/**
 * Returns the receiver unchanged when update is allowed, so calls can be chained; otherwise it
 * throws.
 */
fun <I : IdItem, XdDAO : XdEntity, XD : XdEntity> XD.checkUpdatable(dao: JetPassReadOnlyDAO<I, XdDAO>) = apply {
    if (!dao.security.canUpdate(this as XdDAO)) {
        @Suppress("UNCHECKED_CAST")
        throwSecurityException(BuiltinOperation.UPDATE, (this as XdDAO).wrap(dao), dao)
    }
}

/**
 * A null item, or one that resolves to no entity, asks canUpdate with null; a refusal then reports
 * empty entity keys.
 */
fun <I : IdItem, XD : XdEntity> JetPassReadOnlyDAO<I, XD>.assertUpdatable(item: I? = null) {
    val xd = item?.resolveOrNull(this)
    if (!security.canUpdate(xd)) {
        throwSecurityException(BuiltinOperation.UPDATE, xd?.wrap(this), this)
    }
}

fun <I : IdItem, XD : XdEntity> XD.checkDeletable(dao: JetPassReadOnlyDAO<I, XD>) = apply {
    if (!dao.security.canDelete(this)) {
        throwSecurityException(BuiltinOperation.DELETE, wrap(dao), dao)
    }
}

fun <I : IdItem, XD : XdEntity> XD.checkReadable(dao: JetPassReadOnlyDAO<I, XD>) = apply {
    if (!dao.security.canRead(this)) {
        throwSecurityException(BuiltinOperation.READ, wrap(dao), dao)
    }
}

/**
 * Keeps only key fields whose getter gives non-null: keys id and login with login null yield a map
 * holding just id.
 */
fun <I : IdItem, XD : XdEntity> throwSecurityException(operation: String, item: I?, dao: JetPassReadOnlyDAO<I, XD>): Nothing {
    val apiType = dao.container.getAPIType(dao.entityType.entityType)
    val entityKeys = item?.let {
        dao.keyFields.mapNotNull { (key, getter) ->
            getter(item)?.let { key to it }
        }.toMap()
    }
    throw SecurityViolationException.restrictedOperation(operation, apiType, entityKeys.orEmpty())
}

private inline fun <reified I : IdItem> throwItemNotFoundException(item: I): Nothing {
    throw ItemNotFoundException(I::class.java.simpleName, item.id)
}

/**
 * The exception names the static type I, not the runtime class.
 */
private inline fun <reified I : IdItem> I.requireID() = id ?: throw EmptyFieldException(I::class.java.simpleName, "id")

/**
 * Returns null instead of throwing, letting callers drop unreadable entities.
 */
fun <I : IdItem, XD : XdEntity> XD.canReadOrNull(dao: JetPassReadOnlyDAO<I, XD>): XD? {
    return if (dao.security.canRead(this)) this else null
}

fun <I : IdItem, XD : XdEntity> XD.wrapIfCanReadOrNull(dao: JetPassReadOnlyDAO<I, XD>): I? {
    return canReadOrNull(dao)?.wrap(dao)
}

fun <I : IdItem, XD : XdEntity> XD.wrap(dao: JetPassReadOnlyDAO<I, XD>): I {
    return dao.wrapEntity(this)
}

fun <I : IdItem, XD : XdEntity> I.resolveOrNull(dao: JetPassReadOnlyDAO<I, XD>): XD? {
    return dao.resolveOrNull(this)
}

/**
 * A null user gives null without consulting the DAO.
 */
fun JetPassDAOContainer.resolveUser(user: User?): XdBaseUser? = user?.resolveOrNull(jetPassUserDAO)

fun JetPassDAOContainer.resolveUserDetails(details: UserDetails?): XdBaseUserDetails? = details?.resolveOrNull(jetPassUserDetailsDAO)
