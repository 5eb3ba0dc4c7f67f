/*
 * Rebuilds the JVM's default SSL context from the JDK's default trusted issuers plus every
 * certificate entity that is not disabled. startListen builds it once and then registers a
 * listener on certificate entities. After that, each add, change or removal rebuilds the whole
 * trust store from scratch, so nothing is patched in place and the order of events does not
 * matter.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.asLegacyListener
import kotlinx.dnq.query.asSequence
import mu.KLogging
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.inject.Inject
import javax.inject.Named
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Keeps the JVM's default SSL context trusting the hub's enabled certificates besides the JDK's own,
 * rebuilt whenever a certificate is added, changed or removed.
 */
@Named
class SSLContextFactory @Inject constructor(private val eventsMultiplexerProxy: EventsMultiplexerProxy) {
    /**
     * Each callback ignores which certificate changed and rebuilds everything.
     */
    private val listener = object : XdEntityListener<XdCertificate> {
        override fun addedSync(added: XdCertificate) = update()
        override fun updatedSync(old: XdCertificate, current: XdCertificate) = update()
        override fun removedSync(removed: XdCertificate) = update()
    }

    fun startListen() {
        // Building first means the context already trusts the stored certificates before any
        // change event arrives.
        update()
        eventsMultiplexerProxy.addListener(XdCertificate.entityType, listener.asLegacyListener())
    }

    private fun update() {
        // The certificates are read inside their own transaction, and only name and certificate
        // pairs leave it; the key store and context are built outside the transaction.
        val trusted = legacyTransactional { XdCertificate.all().asSequence().filter { !it.disabled }.map { it.name to it.javaCertificate }.toList() }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        // The JDK's issuers are copied in because a trust manager built from this key store trusts
        // only what the key store holds; without them, ordinary public sites would stop being
        // trusted.
        defaultTrustManager().acceptedIssuers.forEachIndexed { i, cert -> keyStore.setCertificateEntry("jdk-$i", cert) }
        trusted.forEach { (name, cert) -> keyStore.setCertificateEntry(name, cert) }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        // setDefault changes the context that every later SSLContext.getDefault caller in the JVM
        // gets; no key managers are passed, so only trust changes.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) })
        logger.info { "SSL context trusts ${trusted.size} certificate(s) of the hub" }
    }

    /**
     * Initialising with a null key store makes the factory fall back to the JDK's default trust
     * store.
     */
    private fun defaultTrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()

    companion object : KLogging()
}
