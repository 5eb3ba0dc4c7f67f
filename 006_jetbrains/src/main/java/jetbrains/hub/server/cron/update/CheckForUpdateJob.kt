package jetbrains.hub.server.cron.update

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.servlet.ServletContext
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import mu.KLogging
import org.springframework.scheduling.support.PeriodicTrigger

/**
 * Asks the update server (setting "jetbrains.hub.update.url") once a day whether a newer release
 * exists, unless update checks are disabled; an update server that does not answer is only logged.
 */
object CheckForUpdateJob : CronJobLifecycle, KLogging() {
    private const val NAME = "checkForUpdate"
    const val URL_KEY = "jetbrains.hub.update.url"
    private val jetPass by SpringUtils.bean<JetPassMainApp>()

    /** The last answer of the update server; null until one came. */
    @Volatile
    var lastAnswer: String? = null
        private set

    override fun schedule(scheduler: HubScheduler, context: ServletContext) {
        // The servlet context's setting wins over the system property. With neither set, no check
        // is scheduled.
        val url = context.getInitParameter(URL_KEY) ?: System.getProperty(URL_KEY) ?: return
        // The first check runs at once, since no initial delay is set, and then once a day.
        scheduler.schedule(NAME, PeriodicTrigger(1, TimeUnit.DAYS)) { check(url) }
    }

    override fun unschedule(scheduler: HubScheduler, context: ServletContext) = scheduler.unschedule(NAME)

    fun check(url: String) {
        // Checked on every run, so disabling update checks takes effect without rescheduling.
        if (jetPass.isUpdateCheckDisabled) return
        try {
            val connection = URL("$url?version=${jetPass.hubVersion}&uuid=${jetPass.getInstanceUUID()}").openConnection() as HttpURLConnection
            // Ten seconds each to connect and to read, so a silent server does not hold a
            // scheduler thread for long.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            lastAnswer = connection.inputStream.use { it.reader().readText() }
        } catch (e: Exception) {
            logger.info { "Update server $url does not answer: $e" }
        }
    }
}
