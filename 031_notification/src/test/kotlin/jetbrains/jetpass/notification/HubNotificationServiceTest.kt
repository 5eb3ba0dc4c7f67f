/*
 * Sends mail through a real HubNotificationService to an in-process SMTP server on a free port,
 * which records each message's recipient and raw data in received. The hub test store registers a
 * LocaleContainer bean, and the renderer loads the built-in templates. Each test writes its SMTP
 * settings, if any, in one transaction and sends in another, and both the store and the server are
 * closed after each test.
 */
package jetbrains.jetpass.notification

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.userManagement.persistence.dnq.HubModelTestStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.subethamail.smtp.server.SMTPServer
import java.util.Collections
import java.util.function.Supplier

class HubNotificationServiceTest {
    /**
     * Synchronized because the server's handler adds to it from the server's threads while the
     * test reads it.
     */
    private val received = Collections.synchronizedList(ArrayList<String>())
    private val smtp = SMTPServer.port(0).hostName("localhost")
        .messageHandler { _, _, to, data -> received += "$to\n${String(data)}" }.build().apply { start() }
    private val hub = HubModelTestStore { registerBean("localeManager", LocaleContainer::class.java, Supplier { LocaleContainer() }) }
    private val service = HubNotificationService().apply {
        val api = JetPassDAOContainer()
        renderer = FreemarkerRenderer().apply { this.api = api; templateLoader = HubBuiltInTemplateLoader().apply { this.api = api } }
    }
    private val hubService = FMService("Hub", null, "hub-uuid")

    @AfterEach
    fun tearDown() {
        hub.close()
        smtp.stop()
    }

    @Test
    fun `a verification mail is rendered from its template and sent through the SMTP server of the settings`() {
        hub.transactional {
            // Points the settings at the port the test server actually got and turns mail on; this
            // write is committed before the send reads it.
            XdSMTPSettings.instance.apply { host = "localhost"; port = smtp.portAllocated; from = "hub@localhost"; enabled = true }
        }
        hub.transactional {
            service.verifyEmail(FMUser("alice", "Alice <A>", "alice@example.com", "alice-uuid"), hubService, "http://localhost/verify/1")
        }
        // single fails unless exactly one message arrived.
        val mail = received.single()
        assertTrue(mail.startsWith("alice@example.com\n"), mail)
        assertTrue("Subject: Verify your email address for Hub" in mail, mail)
        // The user's name reaches the body HTML-escaped.
        assertTrue("Hello Alice &lt;A&gt;," in mail, mail)
        assertTrue("<a href=\"http://localhost/verify/1\">" in mail, mail)
    }

    @Test
    fun `no mail goes out while mail is off in the SMTP settings`() {
        // This test never enables the settings in its fresh store, so the send throws and nothing
        // is received.
        assertThrows<NotificationException> { hub.transactional { service.testEmail("alice@example.com", hubService) } }
        assertTrue(received.isEmpty())
    }
}
