package jetbrains.jetpass

import javax.xml.parsers.DocumentBuilderFactory

import org.opensaml.DefaultBootstrap
import org.opensaml.xml.Configuration
import org.opensaml.xml.XMLObjectBuilderFactory
import org.opensaml.xml.io.MarshallerFactory
import org.opensaml.xml.io.UnmarshallerFactory

/**
 * The SAML library's factories, handed out after the library has been bootstrapped once (on first
 * use of this object).
 */
object SAMLFacade {
    /**
     * Runs once, when the object is first used. Every getter below relies on the configuration
     * this sets up.
     */
    init {
        DefaultBootstrap.bootstrap()
    }

    /**
     * The getters read the library's global configuration on every call rather than caching it.
     */
    val builderFactory: XMLObjectBuilderFactory
        get() = Configuration.getBuilderFactory()

    val marshallerFactory: MarshallerFactory
        get() = Configuration.getMarshallerFactory()

    val unmarshallerFactory: UnmarshallerFactory
        get() = Configuration.getUnmarshallerFactory()

    /**
     * SAML messages rely on namespaces, so the parser must keep them.
     */
    val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
        // Without namespace awareness, parsed SAML elements could not be unmarshalled into SAML
        // objects.
        isNamespaceAware = true
    }
}
