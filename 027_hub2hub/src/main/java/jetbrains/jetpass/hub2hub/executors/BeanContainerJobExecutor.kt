package jetbrains.jetpass.hub2hub.executors

import webr.framework.controller.BeanContainer

/** Runs the work with the beans of a web application's local scope, as a request of it would. */
class BeanContainerJobExecutor(private val container: BeanContainer) : JobExecutor {
    /**
     * The executor keeps no state of its own; each call enters the container's scope again.
     */
    override fun <T> execute(action: () -> T): T = container.runWith(action)
}
