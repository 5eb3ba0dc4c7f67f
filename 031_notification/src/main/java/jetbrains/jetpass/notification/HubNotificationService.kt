/*
 * Sends the hub's notification mails. Each public method picks a template and a model and passes
 * them to mail, which renders the text first and then, inside a transaction, reads the SMTP
 * settings, builds a JavaMail session and sends one HTML message. The first rendered line becomes
 * the subject and the rest becomes the body. Every failure (a missing address, mail turned off in
 * the settings, or a MessagingException) is thrown as NotificationException, and a Jabber message
 * always fails.
 */
package jetbrains.jetpass.notification

import java.util.Properties
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings

/**
 * The "notificationService": renders a mail template (its first line is the subject, the rest the
 * HTML body) and sends it through the mail server of the SMTP settings.
 */
class HubNotificationService : NotificationService {

    /**
     * Must be set before the first mail, because mail calls render on it for every message.
     */
    lateinit var renderer: FreemarkerRenderer

    override fun verifyEmail(user: FMUser, service: FMService, verificationUrl: String) =
        mail(user.email, "verify_email.ftl", mapOf("user" to user, "service" to service, "verificationUrl" to verificationUrl))

    override fun invite(inviter: String, user: FMUser, service: FMService, inviteUrl: String) =
        mail(user.email, "invite.ftl", mapOf("inviter" to inviter, "user" to user, "service" to service, "inviteUrl" to inviteUrl))

    override fun testEmail(email: String, service: FMService) =
        mail(email, "test_email.ftl", mapOf("service" to service))

    override fun sendEmail(user: FMUser, subject: String, htmlText: String, unsubscribeURL: String?) =
        mail(user.email, "message.ftl", mapOf("user" to user, "subject" to subject, "htmlText" to htmlText, "unsubscribeURL" to (unsubscribeURL ?: "")))

    override fun testJabber(jabber: String) =
        throw NotificationException("Can't send a Jabber message to $jabber: this server has no Jabber client")

    private fun mail(to: String?, template: String, model: Map<String, Any>) {
        // A null or blank address fails before anything is rendered or read.
        if (to.isNullOrBlank()) throw NotificationException("No email address to send $template to")
        // Rendering happens before the transaction, so a template error throws without reading the
        // settings.
        val text = renderer.render(template, model)
        legacyTransactional {
            val smtp = XdSMTPSettings.instance
            // Disabled settings throw before any session or connection is made.
            if (!smtp.enabled) throw NotificationException("Mail is turned off in the SMTP settings")
            val protocol = SMTPSettings.Protocol.fromName(smtp.protocol)
            val session = Session.getInstance(Properties().apply {
                // The protocol chooses between implicit SSL and STARTTLS; any other protocol turns
                // both off.
                put("mail.smtp.ssl.enable", (protocol == SMTPSettings.Protocol.SMTP_SSL).toString())
                put("mail.smtp.starttls.enable", (protocol == SMTPSettings.Protocol.SMTP_TLS).toString())
                // Authentication is requested only when a login is set.
                put("mail.smtp.auth", (!smtp.login.isNullOrEmpty()).toString())
            })
            try {
                val message = MimeMessage(session).apply {
                    // Without a from address in the settings, setFrom() with no argument takes the
                    // sender from the session.
                    smtp.from?.let { setFrom(InternetAddress(it)) } ?: setFrom()
                    setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
                    // The subject is the first line, trimmed. With no newline, substringBefore
                    // gives the whole text as the subject and substringAfter's default gives an
                    // empty body.
                    setSubject(text.substringBefore('\n').trim(), "UTF-8")
                    setContent(text.substringAfter('\n', ""), "text/html; charset=UTF-8")
                }
                // The transport is closed in finally, even when connect or send fails.
                val transport = session.getTransport("smtp")
                try {
                    transport.connect(smtp.host, smtp.port, smtp.login, smtp.password)
                    transport.sendMessage(message, message.allRecipients)
                } finally {
                    transport.close()
                }
            } catch (e: MessagingException) {
                // Wraps the JavaMail error with the template and the recipient, so callers only
                // handle NotificationException.
                throw NotificationException("Can't send $template to $to: ${e.message}", e)
            }
        }
    }
}
