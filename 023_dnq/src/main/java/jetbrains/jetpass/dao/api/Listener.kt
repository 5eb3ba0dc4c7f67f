package jetbrains.jetpass.dao.api

/**
 * Told about changes of the items of a DAO it is added to.
 */
interface Listener<I>
