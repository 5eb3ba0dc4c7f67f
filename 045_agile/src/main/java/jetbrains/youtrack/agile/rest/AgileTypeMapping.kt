/*
 * Maps stored Xodus entities to the Agile REST type. wrap turns a raw entity into an Agile
 * wrapper, and the mapping lists Agile as its only type, with the persistent base class as its
 * stored super type.
 */
package jetbrains.youtrack.agile.rest

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping

object AgileTypeMapping : TypeMapping {
    override fun wrap(it: Entity): Agile = XodusDatabase.wrap(Agile::class.java, it)

    override fun getSuperType(): Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> =
        BasePersistentClassImpl::class.java to Agile::class.java

    override fun getAllTypes(): Collection<Class<out DatabaseEntity>> = listOf(Agile::class.java)
}
