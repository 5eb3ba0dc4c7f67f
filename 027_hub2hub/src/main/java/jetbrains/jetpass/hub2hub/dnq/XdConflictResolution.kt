/*
 * Stores how a hub-to-hub conflict is resolved: a resolution type kept as a string, a default
 * flag, the parent conflict and a set of property overrides. Callers set the overrides with
 * setPropertyOverrides and then call validate, which checks according to the resolution type. For
 * CREATE, each override must target a conflicting property with a value that no stored entity of
 * that type holds and that no other resolution in the same report reuses. For MERGE, setting the
 * banned flag to true on the current user is rejected.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.session
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

class XdConflictResolution(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictResolution>("JPConflictResolution", SpringStoreContainer) {
        /**
         * Creates the entity in the current session; the enum reaches the stored string through
         * resolutionType, which saves its name.
         */
        fun create(type: ResolutionType, isDefault: Boolean): XdConflictResolution =
            XdConflictResolution.new {
                resolutionType = type
                this.isDefault = isDefault
            }
    }

    val propertyOverrides by xdLink0_N(XdConflictProperty)
    var isDefault by xdBooleanProp()
    var type by xdRequiredStringProp()

    /**
     * validate reads the entity type, conflict properties, local id and report through this parent
     * link.
     */
    var conflict by xdParent(XdEntityConflict::resolution)

    /**
     * Rebuilt from the stored string on every read via ResolutionType.fromString.
     */
    var resolutionType: ResolutionType
        get() = ResolutionType.fromString(type)
        set(value) {
            type = value.name
        }

    fun setPropertyOverrides(properties: Iterable<Property>) {
        // Clearing the link does not delete the linked entities, so the old overrides are deleted
        // first, then the link is cleared.
        propertyOverrides.asSequence().forEach {
            it.delete()
        }
        propertyOverrides.clear()
        propertyOverrides.addAll(properties.asSequence().map {
            XdConflictProperty.new(it.name, it.value)
        })
    }

    /**
     * Only CREATE and MERGE are checked; any other resolution type passes without checks.
     */
    fun validate(currentUserId: String? = null) {
        val entityType = this.conflict.entityType
        when (resolutionType) {
            ResolutionType.CREATE -> validateCreateResolution(entityType)
            ResolutionType.MERGE -> validateMergeResolution(currentUserId)
            else -> {
            }
        }
    }

    private fun validateMergeResolution(currentUserId: String?) {
        propertyOverrides.asSequence().forEach { propertyOverride ->
            val name = propertyOverride.propertyName
            // The property name is compared ignoring case, and the check runs only when
            // Info.toBoolean gives true for the override value.
            if (Info.BANNED.equals(name, true) && Info.toBoolean(propertyOverride.value) == true) {
                // Loads the conflict's local entity as a user, so the acting user is compared with
                // the user being banned.
                val user = DnqUtils.getCurrentTransientSession().getEntity(conflict.local).toXd<XdUser>()
                if (currentUserId == user.uuid) {
                    throw DataAccessException("Can't ban myself during migration")
                }
            }
        }
    }

    private fun validateCreateResolution(entityType: String) {
        // A set of names, so duplicate conflict properties collapse into one entry, which affects
        // the size comparison at the end.
        val conflictProps = conflict.conflictProps.asSequence().map {
            it.propertyName
        }.toSet()

        val renamedProps = hashSetOf<String>()

        // Banned overrides are skipped here, so they are neither checked for uniqueness nor
        // counted toward coverage.
        propertyOverrides.asSequence().filterNot {
            Info.BANNED.equals(it.propertyName, true)
        }.forEach { propertyOverride ->
            val overriddenProp = propertyOverride.propertyName
            when {
                // Only conflicting properties may be overridden; any other name raises
                // FieldException.
                conflictProps.contains(overriddenProp) -> {
                    renamedProps.add(overriddenProp)
                    val existingEntity = findEntity(entityType, propertyOverride)
                    if (existingEntity != null) {
                        throw NotUniqueFieldException(entityType, overriddenProp)
                    } else {
                        // another resolution over the same entity type must not override this property with the same value
                        val s = conflict.report.conflictsOverType(entityType).mapNotNull {
                            it.resolution?.propertyOverrides?.asSequence()
                        }.flatten().distinct().filter {
                            it.propertyName == overriddenProp &&
                                    it.value != null &&
                                    it.value == propertyOverride.value
                        }.minus(propertyOverride)
                            .firstOrNull()

                        if (s != null) {
                            throw NotUniqueFieldException(entityType, overriddenProp)
                        }
                    }
                }
                else -> {
                    throw FieldException("is unknown", entityType, overriddenProp)
                }
            }
        }

        // Compares the number of conflict property entities with the number of distinct names
        // overridden. Example: conflicts over login and email with only login overridden gives 2
        // versus 1, so the resolution is rejected.
        if (conflict.conflictProps.size() != renamedProps.size) {
            throw DataAccessException(
                "CREATE resolution for [$entityType] with id=${conflict.local} is in an inconsistent state. " +
                        "There are conflicts over [${conflictProps.joinToString()}] properties " +
                        "but overrides of property values were found only for [${propertyOverrides.asSequence().joinToString { it.propertyName }}] properties."
            )
        }
    }

    /**
     * Queries entities of entityType whose property equals the override value and returns the
     * first match, or null when there is none.
     */
    private fun findEntity(entityType: String, property: XdConflictProperty): Entity? =
        with(XdConflictProperty.entityStore) {
            queryEngine.toEntityIterable(queryEngine.query(
                null,
                entityType,
                PropertyEqual(property.propertyName, property.value)
            )).let {
                // Keeps the result as an EntityIterableBase when it is one; otherwise falls back
                // to its first element.
                it as? EntityIterableBase
                    ?: it.firstOrNull()
            }?.run {
                when (this) {
                    is EntityIterableBase -> this.source.first?.run {
                        this@with.session.newEntity(this)
                    }
                    else -> this as Entity
                }
            }
        }

    /**
     * Limits the report's conflicts to those over one entity type.
     */
    private fun XdConflictReport.conflictsOverType(entityType: String) =
        this.conflicts.asSequence().filter {
            it.entityType == entityType
        }
}
