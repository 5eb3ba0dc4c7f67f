package jetbrains.hub.server.cron

import javax.servlet.ServletContext

/** A job the hub runs on its scheduler while it is up. */
interface CronJobLifecycle {
    /**
     * The context is where a job may read its own settings, as the update check does.
     */
    fun schedule(scheduler: HubScheduler, context: ServletContext)

    fun unschedule(scheduler: HubScheduler, context: ServletContext)
}
