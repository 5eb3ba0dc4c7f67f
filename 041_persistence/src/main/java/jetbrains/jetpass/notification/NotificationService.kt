package jetbrains.jetpass.notification

/** A user as the mail and message templates see it. */
data class FMUser(val login: String, val name: String, val email: String?, val uuid: String)

/** A service as the mail and message templates see it. */
data class FMService(val name: String, val homeUrl: String?, val uuid: String)

/** Sends the hub's mails and instant messages; the "notificationService" bean. */
interface NotificationService {
    fun verifyEmail(user: FMUser, service: FMService, verificationUrl: String)
    fun invite(inviter: String, user: FMUser, service: FMService, inviteUrl: String)
    fun testEmail(email: String, service: FMService)
    fun testJabber(jabber: String)
    fun sendEmail(user: FMUser, subject: String, htmlText: String, unsubscribeURL: String?)
}

class NotificationException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * The cause's message is put into the new message; a null one shows as "null".
         */
        fun notificationRenderFailed(cause: Exception) = NotificationException("Failed to render notification: ${cause.message}", cause)
    }
}
