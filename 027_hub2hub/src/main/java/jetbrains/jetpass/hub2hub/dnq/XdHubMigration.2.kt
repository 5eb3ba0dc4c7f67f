package jetbrains.jetpass.hub2hub.dnq

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import mu.KotlinLogging

/**
 * Resolved lazily from the Spring context on first access, so the bean must exist before any
 * migration code reads it.
 */
internal val hubPrincipalManager: HubPrincipalManager by bean()
internal val jobExecutorsCache: JobExecutorsCache by bean()
private val logger = KotlinLogging.logger { }
