package jetbrains.jetpass.hub2hub.stateMachine

import mu.KLogging

/**
 * Defines a generic scaffolding for a state machine. To make any entity run from one state to another
 * one has to extend the class. It allows describing an arbitrary graph of states, where each
 * state has a handler which is run whenever the state machine receives an event in that state.
 *
 * The states are described in the [describeStates] method, which is called on construction.
 *
 * Usage example:
 *
 *     val stateMachine = object : StateMachine<String>() {
 *         override var currentState = "START"
 *
 *         override fun describeStates() {
 *           // Describe the graph of states, on enter actions and event handlers
 *
 *           // The handler is called whenever an event is fired in the START state
 *           state("START").onEvent { event ->
 *
 *             // The context is what allows to switch to another state
 *             // So here we are moving to the CONNECTED state
 *             transitTo("CONNECTED")
 *           }
 *
 *           // The on-enter action is run upon switching to the CONNECTED state
 *           state("CONNECTED").onEnter { println("connected") }.onEvent { event -> }
 *         }
 *
 *         fun simulateEvent(event: Any) {
 *           fireEvent(event)
 *         }
 *     }
 */
abstract class StateMachine<State : Any> {
    abstract var currentState: State
    protected val stateDescriptors = mutableMapOf<State, StateDescriptor>()

    companion object : KLogging()

    protected fun state(state: State): StateDescriptor {
        val stateDescriptor = StateDescriptor()
        // Describing the same state twice replaces the earlier descriptor and its handlers.
        stateDescriptors[state] = stateDescriptor
        return stateDescriptor
    }

    protected fun fireEvent(event: Any) {
        // The state is captured before the handler runs, so the descriptor and the EventDescriptor
        // refer to the state the event arrived in even if the handler transits.
        val state = currentState
        logger.debug { "Received ${event.javaClass.simpleName} event in the $state state" }

        val stateDescriptor = stateDescriptors[state]
        if (stateDescriptor == null) {
            logger.warn { "Not state descriptor was found for the $state state" }
            return
        }
        stateDescriptor.eventHandler(EventDescriptor(state), event)
    }

    /**
     * describeStates runs from the base constructor, before subclass property initializers;
     * handlers may capture properties but must not read them here, and currentState may still be
     * unset.
     */
    init { describeStates() }
    abstract fun describeStates()

    inner class EventDescriptor(private val currentState: State) {
        fun transitTo(targetState: State) {
            val stateDescriptor = stateDescriptors[targetState]
            // The state is switched before the on-enter action runs, so the action sees the new
            // state and may itself transit further.
            this@StateMachine.currentState = targetState

            // Transiting to an undescribed state is allowed; later events there are dropped with a
            // warning.
            stateDescriptor?.let {
                val onEnterAction = it.onEnterAction
                if (onEnterAction != null) {
                    logger.debug { "Running on enter action for the $targetState state" }

                    onEnterAction()
                }
            }

            logger.debug { "State has been successfully changed from $currentState to $targetState" }
        }
    }

    inner class StateDescriptor {
        /**
         * States described without onEvent silently ignore events.
         */
        var eventHandler: EventDescriptor.(Any) -> Unit = { }
            private set
        var onEnterAction : (() -> Unit)? = null
            private set

        /**
         * Returns Unit rather than the descriptor, so onEvent must come last in a chain.
         */
        fun onEvent(eventHandler: EventDescriptor.(Any) -> Unit) { this.eventHandler = eventHandler }
        fun onEnter(onEnterAction: () -> Unit) = apply { this.onEnterAction = onEnterAction }
    }
}
