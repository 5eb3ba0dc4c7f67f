package jetbrains.hub.server.cron

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import org.springframework.scheduling.Trigger
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler

/** The hub's scheduler: jobs by name, each run by its trigger until it is unscheduled. */
class HubScheduler : ThreadPoolTaskScheduler() {
    private val jobs = ConcurrentHashMap<String, ScheduledFuture<*>>()

    init {
        setThreadNamePrefix("hub-scheduler-")
        setDaemon(true)
    }

    fun schedule(name: String, trigger: Trigger, job: () -> Unit) {
        // Removing a job of the same name first means that scheduling again replaces it instead of
        // running both.
        unschedule(name)
        // Spring gives null when the trigger never fires, and then no job is stored.
        schedule(Runnable { job() }, trigger)?.let { jobs[name] = it }
    }

    fun unschedule(name: String) {
        // cancel(false) lets a run already in progress finish.
        jobs.remove(name)?.cancel(false)
    }
}
