package jetbrains.jetpass.api.metrics

/**
 * Size and load of the database.
 */
interface Database
