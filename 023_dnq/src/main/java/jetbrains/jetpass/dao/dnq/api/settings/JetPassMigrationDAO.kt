/*
 * Exposes each registered migration as a Migration item whose applied flag comes from the stored
 * XdDatabaseMigration records. Reads first check security.canRead(null) and give an empty list or
 * null when access is denied. get also returns null for names that are not registered in
 * jetPassMigrationContainer. update and delete only switch the applied state, by creating or
 * removing the record for that name. Creating items through create and adding or removing
 * listeners are not supported.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.settings.MigrationDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.JetPassSettingsSecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class JetPassMigrationDAO(
    val container: JetPassDAOContainer
) : MigrationDAO {
    val security = JetPassSettingsSecurity()

    override fun create(item: Migration): Nothing {
        throw UnsupportedOperationException()
    }

    override fun getAllItems(): ListSequence<Migration> {
        return ListSequence(container.daoTransaction {
            if (security.canRead(null)) {
                // Names of migrations recorded as applied are collected once, so checking each
                // registered migration is a set lookup.
                val appliedMigrations: Set<String> =
                    XdDatabaseMigration.all().asSequence().map { it.name }.toSet()
                // The registered order is reversed, so the last registered migration comes first.
                jetPassMigrationContainer
                    .allMigrations
                    .asSequence()
                    .map { it.name.create(appliedMigrations.contains(it.name)) }
                    .toList()
                    .reversed()
            } else {
                emptyList()
            }
        })
    }

    override fun get(id: String?): Migration? {
        id ?: return null
        // The access check and the registry lookup each run in their own legacy transaction,
        // before the daoTransaction that reads the applied flag.
        if (legacyTransactional { !security.canRead(null) }) return null
        // unknown migrations are not reported
        if (legacyTransactional {
                jetPassMigrationContainer.allMigrations.none {
                    it.name == id
                }
            }) return null

        return container.daoTransaction {
            // A migration counts as applied when at least one record with this name exists.
            val isApplied = XdDatabaseMigration.query(XdDatabaseMigration::name eq id).any()
            id.create(isApplied)
        }
    }

    override fun getNotNull(id: String?): Migration = get(id) ?: throw ItemNotFoundException(Migration::class.java.simpleName, id)

    @Throws(DataAccessException::class)
    override fun update(id: String, item: Migration?) {
        item ?: throw DataAccessException("Can't update null item")
        // get applies the read check and the unknown-name filter, so an unreadable or unregistered
        // id ends in ItemNotFoundException.
        val oldValue = get(id)

        if (oldValue != null) {
            return container.daoTransaction {
                val applied = item.isApplied()
                // A null flag, or one equal to the current state, changes nothing; for example,
                // marking an already applied migration as applied adds no second record.
                if (applied != null && applied != oldValue.isApplied()) {
                    if (applied) {
                        XdDatabaseMigration.new(id)
                    } else {
                        // Only the first matching record is deleted.
                        XdDatabaseMigration.all().firstOrNull(XdDatabaseMigration::name eq id)?.delete()
                    }
                }
            }
        } else {
            throw ItemNotFoundException(Migration::class.java.simpleName, id)
        }
    }

    @Throws(DataAccessException::class)
    override fun delete(id: String) {
        delete(id, null)
    }

    /**
     * The successor argument is ignored.
     */
    @Throws(DataAccessException::class)
    override fun delete(id: String, successor: String?) {
        // the migration is only marked as not applied
        update(id, id.create(false))
    }

    override fun addListener(listener: Listener<Migration>) {
        throw UnsupportedOperationException()
    }

    override fun removeListener(listener: Listener<Migration>) {
        throw UnsupportedOperationException()
    }

    /**
     * Builds a read-only Migration whose id is the receiver string; aliases are always null.
     */
    fun String.create(applied: Boolean?): Migration = object : Migration {
        override fun getId(): String = this@create
        override fun getAliases(): Nothing? = null

        override fun getAliasIds(): Nothing? = null

        override fun isApplied(): Boolean? = applied
    }
}
