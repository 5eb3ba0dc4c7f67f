/*
 * Runs the server's startup and shutdown work around beans fetched through SpringUtils property
 * delegates. init tunes the entity store, warms event caches, settles the default base URL with
 * Xodus garbage collection suspended, and then initializes the main app. beforeInit starts the
 * text, event and SSL listeners and reads the constraint beans. beforeDestroy flushes, finishes
 * and stops those services inside a root-principal block.
 */
package jetbrains.jetpass.server.main

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.env.Environment
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.plugins.AppLifecycleListeners
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.dnq.Hub2HubConstraints
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor
import mu.KLogging
import webr.framework.controller.BaseApplication

object App : KLogging() {
    /**
     * Each field is read through its delegate's getter whenever it is accessed. None of them holds
     * state of its own.
     */
    private val eventListener by SpringUtils.bean<JetPassEventListener>()
    private val permissionCacheUpdater by SpringUtils.bean<PermissionCacheUpdater>()
    private val hub2HubConstraints by SpringUtils.bean<Hub2HubConstraints>()
    private val constraints by SpringUtils.beansOfType<BaseConstraints>()
    private val sslContextFactory by SpringUtils.bean<SSLContextFactory>()
    private val hubPrincipalManager by SpringUtils.bean<HubPrincipalManager>()
    private val accessLogSaver by SpringUtils.bean<AccessLogSaver>()
    private val userJobProcessor by SpringUtils.bean<UserJobProcessor>()
    private val persistentEntityStore by SpringUtils.bean<PersistentEntityStore>()
    private val appLifecycleListeners by SpringUtils.bean<AppLifecycleListeners>()
    private val jetPass by SpringUtils.bean<JetPassMainApp>()
    private val persistentDataEnvironment by SpringUtils.bean<Environment>()
    private val hostToBaseUrlConfiguration by SpringUtils.bean<HubHostToBaseConfiguration>()

    fun beforeInit() {
        // init text processor
        logger.info { "Initializing TextProcessor Facility..." }
        HubTextProcessor.get().startListen()

        // init event listener
        logger.info { "Begin Event Listening process..." }
        eventListener.startListen()

        // init permission cache updater
        logger.info { "Start PermissionCache Updater..." }
        // The hashCode result is thrown away. The call exists only to read the delegated property,
        // which runs the delegate's getter.
        permissionCacheUpdater.hashCode()

        // load hub-2-hub constraints
        logger.info { "Loading hub-2-hub Constraints..." }
        // This does the same as the permission cache line: it only reads the delegated property.
        hub2HubConstraints.hashCode()

        //load constraints
        logger.info { "Loading Constraints..." }
        // This reads every bean of type BaseConstraints. An empty collection is simply skipped.
        constraints.forEach { it.hashCode() }

        logger.info { "Starting Up SSL Context Listener..." }
        sslContextFactory.startListen()

        logger.info { "All Hub Facilities Were Successfully Initialized" }
    }

    fun beforeDestroy() {
        // Every shutdown step below runs inside runAsRoot.
        hubPrincipalManager.runAsRoot {
            logger.info { "Flushing access log saver..." }
            // flush is called before stopJobProcessor.
            accessLogSaver.flush()
            accessLogSaver.stopJobProcessor()

            logger.info { "Finishing All User Jobs..." }
            userJobProcessor.finish()

            logger.info { "Closing EventListener And Finishing It's Job Processor..." }
            // Pending changes are forced out before listening stops.
            eventListener.forceChangesSave()
            eventListener.stopListen()

            logger.info { "Stopping Permission Cache Updater..." }
            permissionCacheUpdater.stop()

            logger.info { "All Hub Facilities Were Successfully Closed" }
        }
    }

    fun init(hubConfig: HubConfigurationParameters) {
        // 1048576 is 1024 × 1024, so blobs up to 1 MiB are kept in place rather than as separate
        // blob files.
        persistentEntityStore.config.maxInPlaceBlobSize = 1048576

        // This local is used only at the end, once initialization has succeeded.
        val lifecycleListeners = appLifecycleListeners
        logger.info {"Init Hub application: ${jetPass.hubVersion} [${jetPass.hubReleaseDate}]..."}

        legacyTransactional {
            XdEvent.warmUpCaches()
        }

        val environment = persistentDataEnvironment

        // suspendGC is paired with resumeGC in the finally block, so GC resumes even when the code
        // below throws.
        environment.suspendGC()
        try {
            val configuration = hostToBaseUrlConfiguration

            // The default is touched only when the configured hubBaseURL is null or "". A
            // non-empty persisted homeUrl wins; otherwise BaseApplication's default is used; if
            // that is also null, defaultBaseUrl is left unchanged.
            if (hubConfig.hubBaseURL.isNullOrEmpty()) {
                val persistedBaseURL = legacyTransactional {
                    XdRootService.getInstance().homeUrl
                }

                if (persistedBaseURL != null && persistedBaseURL.length > 0) {
                    configuration.defaultBaseUrl = persistedBaseURL
                } else {
                    val baseUrl = BaseApplication.getDefaultBaseURL()
                    if (baseUrl != null) {
                        configuration.defaultBaseUrl = baseUrl.toString()
                    }
                }
            }

            // The main app is initialized with the URL used outside a request, after any default
            // set above.
            jetPass.init(configuration.baseUrlOutsideRequest)
        } catch (e: Throwable) {
            // The error is logged and rethrown, so the caller still fails and the finally block
            // still runs.
            logger.error(e) { "Error on init" }
            throw e
        } finally {
            environment.resumeGC()
        }

        // This is reached only if the try block completed without throwing.
        lifecycleListeners.start()
    }
}
