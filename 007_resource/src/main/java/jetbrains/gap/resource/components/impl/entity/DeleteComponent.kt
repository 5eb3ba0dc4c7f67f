/*
 * Only entities implementing Secured are checked before deletion. Null and all other entities pass
 * without any check.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

interface DeleteComponent<Type : Entity> {
    fun assertDeleteAccess(entity: Type?) {
        if (entity is Secured) {
            entity.assertDeleteAccess()
        }
    }

    fun doDelete(entity: Type)
}
