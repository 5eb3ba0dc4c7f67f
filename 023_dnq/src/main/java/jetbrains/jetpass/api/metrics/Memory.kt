package jetbrains.jetpass.api.metrics

/**
 * Memory use of the server process.
 */
interface Memory
