/*
 * Boots the Hub application inside a Jersey servlet container and forwards every request to one
 * WebComponent held in the companion object. init builds the Spring context and scans DNQ entity
 * classes under a lock, so only the first servlet instance in this class loader does that work. It
 * then binds the servlet context, initializes Xodus metadata and runs the main setup:
 * configuration, dashboard import, App.init, feature flags and throttling, MBeans and cron jobs.
 * destroy reverses the job scheduling and closes the service locator, but only if the locator was
 * initialized.
 */
package jetbrains.hub.server

import java.net.URI
import java.net.URLClassLoader

import javax.servlet.ServletConfig
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.hub.server.cron.update.CheckForUpdateJob
import jetbrains.hub.server.feature.FeatureUpdater
import jetbrains.hub.server.feature.HubConfigurationParameters
import jetbrains.hub.server.feature.HubFeatureFlagConfigurationParameters
import jetbrains.hub.server.feature.HubFrontEndConfigurationParameters
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import jetbrains.hub.server.maintenance.jmx.HubConfigJmxExporter
import jetbrains.hub.server.maintenance.performance.PerformanceMonitor
import jetbrains.hub.server.rest.getResourceConfig
import jetbrains.hub.server.throttling.ThrottlingInitializer
import jetbrains.jetpass.dashboard.bulkimport.exports.DashboardExporter
import jetbrains.jetpass.dashboard.bulkimport.utils.executeInBulkMode
import jetbrains.jetpass.hub2hub.rest.ImportResource
import jetbrains.jetpass.server.main.App
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.DumbServiceLocator
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.initXodusMetaData
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlin.LazyThreadSafetyMode

import kotlinx.dnq.XdModel

import mu.KLogging

import org.glassfish.jersey.internal.util.collection.Value
import org.glassfish.jersey.servlet.ServletContainer
import org.glassfish.jersey.servlet.WebComponent
import org.reflections.util.ClasspathHelper
import org.slf4j.MDC
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.context.support.GenericXmlApplicationContext
import org.springframework.jmx.export.MBeanExporter

import webr.framework.controller.BaseApplication
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Jersey servlet that initializes the Hub application on startup and delegates
 * requests to a shared [WebComponent].
 */
class HubRestServlet : ServletContainer() {
    private val persistentEntityStore by bean<PersistentEntityStore>()
    private val dashboardExporter by bean<DashboardExporter>()
    private val hubPrincipalManager by bean<HubPrincipalManager>()
    private val hubScheduler by bean<HubScheduler>()
    private val mbeanExporter by bean<MBeanExporter>()
    private val featureUpdater by bean<FeatureUpdater>()
    private val throttlingInitializer by bean<ThrottlingInitializer>()
    private val hubConfigExporter by bean<HubConfigJmxExporter>()
    /**
     * The same list is scheduled at the end of initMainApplication and unscheduled in destroy, so
     * a job added here gets both steps.
     */
    private val jobLifecycles = listOf<CronJobLifecycle>(CheckForUpdateJob, RegularBackupJob)

    override fun init(config: ServletConfig) {
        super.init(config)
        val servletContext = config.servletContext
        val thread = Thread.currentThread()
        val oldThreadName = thread.name
        try {
            // When a hosted instance domain is configured, it is appended to the thread name for
            // the duration of init; with domain d1, a thread named main becomes main-d1.
            val internalConfig = HubInternalConfigurationParameters(null, servletContext)
            val hostedInstanceDomain = internalConfig.getHostedInstanceDomain()
            if (hostedInstanceDomain != null) {
                thread.name = thread.name + "-" + hostedInstanceDomain
            }
            // The domain init parameter goes into the logging MDC so init log lines carry it; the
            // finally block removes it again.
            config.getServletContext().getInitParameter("domain")?.let { MDC.put("domain", it) }
            BaseApplication.setServletContext(null)
            // Locking on the ServiceLocator class plus the isInited check means concurrent or
            // repeated servlet inits create the Spring context only once.
            synchronized(ServiceLocator::class.java) {
                if (!ServiceLocator.isInited()) {
                    initKotlinDNQ()
                    val context = GenericXmlApplicationContext()
                    context.setValidating(false)
                    // Register the web-local bean scope once the bean factory is available
                    context.addBeanFactoryPostProcessor(BeanFactoryPostProcessor { beanFactory ->
                        beanFactory.registerScope("local", WebLocalScope())
                    })
                    // Loads every classpath XML file whose name ends in Configuration.xml, in any
                    // package.
                    context.load("classpath*:**/*Configuration.xml")
                    SpringUtils.setSpringContext(context)
                    // The context is handed to SpringUtils and the locator is initialized before
                    // refresh creates the beans.
                    ServiceLocator.init(DumbServiceLocator)
                    context.refresh()
                    // Touching the lazy component here builds the shared WebComponent while still
                    // under the lock, after the context has been refreshed.
                    component
                }
            }
            BaseApplication.setServletContext(servletContext)
            // putIfAbsent keeps the first BeanContainer created for a servlet context, so a second
            // init does not replace it.
            WebLocalScope.CONTAINER_HOLDER.putIfAbsent(servletContext, BeanContainer(servletContext))
            // Initialize DNQ
            logger.info { "Initializing DNQ..." }
            initXodusMetaData()
            App.beforeInit()
            initMainApplication(servletContext)
        } catch (t: Throwable) {
            logger.error(t) { "Application initialization failed" }
            try {
                ServiceLocator.closeLocal()
            } catch (e: Exception) {
                logger.error(e) { e.message }
            }
            throw t;
        } finally {
            BaseApplication.setServletContext(null)
            MDC.remove("domain")
            thread.name = oldThreadName
        }
    }

    /**
     * Every request goes to the shared component, not to a per-servlet one.
     */
    override fun service(baseUri: URI?, requestUri: URI?, request: HttpServletRequest?, response: HttpServletResponse?): Value<Int> {
        return component.service(baseUri, requestUri, request, response)
    }

    private fun initKotlinDNQ() {
        logger.info { "Initializing Kotlin DNQ" }
        // With a URLClassLoader its URLs are scanned directly; otherwise the scan uses
        // WEB-INF/classes and WEB-INF/lib from the servlet context.
        val cl = this.javaClass.getClassLoader()
        if (cl is URLClassLoader) {
            logger.debug { "Classloader is an URLClassLoader, scanning its URLs" }
            XdModel.scanURLs("URLClassLoader.urls", cl.urLs)
        } else {
            logger.debug { "Classloader is not an URLClassLoader, scanning web classpath" }
            val classesUrls = ClasspathHelper.forWebInfClasses(getServletContext())
                    ?.let { sequenceOf(it) } ?: emptySequence()
            val libUrls = ClasspathHelper.forWebInfLib(getServletContext())
                    .asSequence();
            XdModel.scanURLs("web_classpath", (classesUrls + libUrls).toList().toTypedArray())
        }
        // Whether XdUser got registered serves as the success check for the scan; a failure is
        // only logged, not thrown.
        logger.info { "XdModel initialization ${if (XdModel.get(XdUser) != null) "succeed" else "failed"}" }
    }

    /**
     * Order matters here: configuration is applied and the dashboard import runs before App.init,
     * while feature flags and throttling are set up after it. Jobs are scheduled last.
     */
    private fun initMainApplication(context: ServletContext) {
        val config = HubConfigurationParameters(null, context)
        val internalConfig = HubInternalConfigurationParameters(null, context)
        val hubFrontEndConfigurationParameters = HubFrontEndConfigurationParameters(null, context)
        val featureFlagConfig = HubFeatureFlagConfigurationParameters(null, context)
        initializeConfiguration(
                config,
                internalConfig,
                hubFrontEndConfigurationParameters,
                featureFlagConfig
        )
        PerformanceMonitor.init(internalConfig)

        // The import runs as root through the principal manager.
        with(hubPrincipalManager) {
            runAsRoot { importDashboardData(internalConfig) }
        }

        App.init(config)

        with(hubPrincipalManager) {
            runAsRoot {
                featureUpdater.update(featureFlagConfig)
                throttlingInitializer.initialize(config)
            }
        }

        initialiseMBeans()
        jobLifecycles.forEach { it.schedule(hubScheduler, context) }
    }

    /**
     * Applies each configuration, then collects all parameters from all of them, logs the
     * non-blank ones sorted with one tab-indented line each, and hands the full unfiltered list to
     * the JMX exporter.
     */
    private fun initializeConfiguration(vararg configs: ConfigurationParameters) {
        configs.forEach(ConfigurationParameters::apply)
        val params = configs.flatMap(ConfigurationParameters::getAllParameters)
        if (params.isNotEmpty()) {
            logger.info {
                buildString {
                    appendln()
                    appendln("Configuration parameters:")
                    params.map { it.toString() }
                        .filter { it.isNotBlank() }
                        .sorted()
                        .forEach { appendln("\t" + it) }
                }
            }
        }
        // Called even when the list is empty, so the exporter always receives the current
        // parameter set.
        hubConfigExporter.setParams(params)
    }

    override fun destroy() {
        // Cleanup runs only when the locator was initialized; a failed init has already closed it
        // in its catch block.
        if (ServiceLocator.isInited()) {
            try {
                val servletContext: ServletContext = getServletConfig().getServletContext()
                // The servlet context stays bound while jobs are unscheduled and the app shuts
                // down, and is cleared in finally.
                BaseApplication.setServletContext(servletContext)
                jobLifecycles.forEach { it.unschedule(hubScheduler, servletContext) }
                App.beforeDestroy()
                ServiceLocator.closeLocal()
            } finally {
                BaseApplication.setServletContext(null)
            }
            log("Application destroyed")
        } else {
            log("Failed to close ServiceLocator correctly - reason: already closed")
        }
        super.destroy()
    }

    private fun importDashboardData(config: HubInternalConfigurationParameters) {
        // The export runs in bulk mode with transactions of 1000 entities. A null force setting
        // means no forced import.
        persistentEntityStore.executeInBulkMode {
            dashboardExporter.exportFrom(
                    dataFolder = config.getLegacyDashboardServiceDataFolder(),
                    forceImport = config.getLegacyDashboardImportForce() ?: false,
                    txSize = 1000
            )
        }

        // Obsolete services are removed after the bulk block has finished.
        dashboardExporter.removeObsoleteServices()
    }

    private fun initialiseMBeans() {
        // Eager init lets the exporter register MBeans for beans that are not yet instantiated.
        // Errors are logged and swallowed so MBean problems do not abort startup.
        try {
            mbeanExporter.setAllowEagerInit(true)
            mbeanExporter.afterSingletonsInstantiated()
        } catch (ex: Exception) {
            logger.error(ex) { "Error initialising of MBeans" }
        }
    }

    companion object : KLogging() {
        /**
         * One instance per class loader, created on first access under synchronization and shared
         * by all servlet instances. ImportResource is registered on top of the common resource
         * config.
         */
        private val component: WebComponent by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WebComponent(RestWebConfig, getResourceConfig().register(ImportResource::class.java))
        }
    }
}
