package jetbrains.jetpass.api.metrics

/**
 * Figures about the running server.
 */
interface Metrics
