package jetbrains.hub.server.maintenance.jmx

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameter

/** The configuration parameters the hub started with, as a JMX bean shows them (hidden ones left out, secret values masked). */
class HubConfigJmxExporter {
    /**
     * Volatile, so a JMX thread that reads parameters sees the list set at start.
     */
    @Volatile
    private var params: List<ConfigurationParameter<*>> = emptyList()

    fun setParams(params: List<ConfigurationParameter<*>>) {
        this.params = params
    }

    val parameters: Array<String>
        get() = params.map { it.toString() }.filter { it.isNotBlank() }.sorted().toTypedArray()
}
