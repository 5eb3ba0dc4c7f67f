/*
 * On application start, makes sure the issue–sprint association exists in the model metadata. If
 * it is missing, the association is registered and its link and property ids are created. The
 * agile cache is then initialized and every injected agile entity listener is added. On stop, the
 * association and the listeners are removed.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("agileEntityListeners")
class AgileListeners : AppLifecycleListener {

    companion object : KLogging()

    @Autowired
    lateinit var listeners: Collection<AgileEntityListener<*>>

    override fun start() {
        val modelMetaData = DnqUtils.getModelMetaData() as ModelMetaDataImpl
        /**
         * The association is registered only when it is absent, so a repeated start does not add
         * it twice.
         */
        if (!modelMetaData.hasAssociation(XdIssue.entityType, XdSprint.entityType, "_sprints")) {
            modelMetaData.addAssociation(XdIssue.entityType, XdSprint.entityType, AssociationType.Undirected, "_sprints",
                    AssociationEndCardinality._0_n, false, true, false, false, "_issues",
                    AssociationEndCardinality._0_n, false, false, false, true)
            with(persistentEntityStore as PersistentEntityStoreImpl) {
                // The true arguments create these link and property ids in the store within the
                // current transaction if they don't exist yet.
                val txn = andCheckCurrentTransaction
                getLinkId(txn, "_sprints", true)
                getLinkId(txn, "_issues", true)
                getPropertyId(txn, "resolved", true)
                getPropertyId(txn, "customOrder", true)
            }
        }
        agileCache.init()
        listeners.forEach {
            it.add()
        }
    }

    override fun stop() {
        try {
            DnqUtils.getModelMetaData().removeAssociation(XdIssue.entityType, "_sprints")
        } catch (e: IllegalArgumentException) {
            logger.warn(e.message)
        }
        listeners.forEach { it.remove() }
    }
}
