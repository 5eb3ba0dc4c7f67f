package jetbrains.hub.server.rest

import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import jetbrains.jetpass.spring.SpringUtils
import org.glassfish.jersey.ServiceLocatorProvider
import org.jvnet.hk2.spring.bridge.api.SpringBridge
import org.jvnet.hk2.spring.bridge.api.SpringIntoHK2Bridge

/** Fills the resources' @Inject points with the hub's Spring beans: by their @Named name, else by type. */
object SpringBeanInjection : Feature {
    override fun configure(context: FeatureContext): Boolean {
        val locator = ServiceLocatorProvider.getServiceLocator(context)
        // The bridge must be set up in this locator before the bridge service is asked for on the
        // next line.
        SpringBridge.getSpringBridge().initializeSpringBridge(locator)
        locator.getService(SpringIntoHK2Bridge::class.java).bridgeSpringBeanFactory(SpringUtils.getSpringContext())
        // true reports to JAX-RS that the feature was configured.
        return true
    }
}
