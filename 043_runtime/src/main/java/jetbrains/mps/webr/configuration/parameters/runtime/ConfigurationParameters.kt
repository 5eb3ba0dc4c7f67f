/*
 * Base for a set of configuration parameters. It builds a JNDI source and a web source only when
 * their contexts are given, always builds a system source, and collects the parameters that the
 * builder helpers register. Calling apply afterwards hands each parameter's current value to its
 * callback, in registration order.
 */
package jetbrains.mps.webr.configuration.parameters.runtime

import javax.naming.InitialContext
import javax.naming.NamingException
import javax.servlet.ServletContext

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameter
import jetbrains.mps.webr.configuration.parameters.runtime.source.JndiConfigurationSource
import jetbrains.mps.webr.configuration.parameters.runtime.source.SystemConfigurationSource
import jetbrains.mps.webr.configuration.parameters.runtime.source.WebConfigurationSource

import kotlin.jvm.JvmStatic

abstract class ConfigurationParameters(ic: InitialContext?, context: ServletContext?) {
    companion object {
        @JvmStatic
        fun createDefaultContext(): InitialContext? {
            // A NamingException yields null, so jndiSource stays null and builders add no JNDI
            // keys.
            return try {
                InitialContext()
            } catch (ex: NamingException) {
                System.err.println("Can't create JNDI initial context")
                ex.printStackTrace(System.err)
                null
            }
        }
    }

    private val _parameters = arrayListOf<ConfigurationParameter<*>>()

    open fun getAllParameters(): List<ConfigurationParameter<*>> {
        return _parameters
    }

    /**
     * Called by the parameter helpers as each delegated property is created.
     */
    internal fun addParameter(parameter: ConfigurationParameter<*>) {
        _parameters.add(parameter)
    }

    val jndiSource: JndiConfigurationSource? = ic?.let { JndiConfigurationSource(it) }
    val webSource: WebConfigurationSource? = context?.let { WebConfigurationSource(it) }
    val systemSource: SystemConfigurationSource = SystemConfigurationSource()

    fun apply() {
        for (parameter in getAllParameters()) {
            parameter.apply()
        }
    }
}
