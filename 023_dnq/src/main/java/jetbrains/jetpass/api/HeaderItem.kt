package jetbrains.jetpass.api

/**
 * An entry of the shared navigation header.
 */
interface HeaderItem
