package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.user.UserMergeHandlers
import kotlinx.dnq.simple.PropertyConstraintBuilder
import mu.KotlinLogging

// The beans and helpers the entities of this package use; beans are looked up on first use.

internal val logger = KotlinLogging.logger("jetbrains.jetpass.userManagement.persistence.dnq")

/**
 * Looked up by name on first read; reading it before the Spring context is set throws.
 */
internal val notificationService: NotificationService by bean("notificationService")

internal val hubPrincipalManager: HubPrincipalManager by bean()

internal val urlDAO: UrlDAO by bean()

/** The URL builder, or null when the program runs without one (as in tools and tests). */
@JvmName("findUrlDAO")
internal fun getUrlDAO(): UrlDAO? = SpringUtils.resolveBean(UrlDAO::class.java, null, false)

internal val userMergeHandlers: UserMergeHandlers by bean()

/** Holds the hub's own auth module, the one its logins and passwords belong to. */
interface CoreAuthModuleHolder {
    val coreAuthModule: XdAuthModule
}

/**
 * Required, so reading it before the Spring context is set throws.
 */
internal val coreAuthModuleHolder: CoreAuthModuleHolder by bean()

/** The value, when set, must name a mail protocol (SMTP, SMTP+SSL or SMTP+TLS). */
fun PropertyConstraintBuilder<*, String>.protocolConstraints() = addConstraint { value ->
    val name = value as String? ?: return@addConstraint null
    // Null means the value passes; any other string is the error shown.
    if (SMTPSettings.Protocol.fromName(name) != null) null else "'$name' is not a mail protocol"
}

/** The value, when set, must be a mail address, optionally with a personal name ("Name <address>"). */
fun PropertyConstraintBuilder<*, String>.personalEmail() = addConstraint { value ->
    val text = value as String? ?: return@addConstraint null
    if (PERSONAL_EMAIL.matches(text.trim())) null else "'$text' is not a mail address"
}

/**
 * Either "Name <a@b>" with any text before the brackets, or a bare "a@b"; each side of the "@"
 * needs at least one character with no spaces or brackets.
 */
private val PERSONAL_EMAIL = Regex("([^<>]*<[^@\\s<>]+@[^@\\s<>]+>)|([^@\\s<>]+@[^@\\s<>]+)")
