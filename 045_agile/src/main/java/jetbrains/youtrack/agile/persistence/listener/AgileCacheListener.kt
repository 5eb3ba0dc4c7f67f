package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.settings.agileCache
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Service

/** Builds the boards' cache anew once a board is added, changed or removed. */
@Service
class AgileCacheListener : AgileEntityListener<XdAgile> {

    override val entityType: XdEntityType<XdAgile> = XdAgile

    /**
     * Any board change rebuilds the whole cache; which board changed, and how, is not used.
     */
    override fun addedSync(added: XdAgile) = agileCache.init()

    override fun updatedSync(old: XdAgile, current: XdAgile) = agileCache.init()

    override fun removedSync(removed: XdAgile) = agileCache.init()
}
