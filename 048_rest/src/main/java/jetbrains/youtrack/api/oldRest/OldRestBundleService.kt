package jetbrains.youtrack.api.oldRest

import jetbrains.exodus.entitystore.Entity

/** What other parts ask of the old REST API's bundle resources. */
interface OldRestBundleService {
    /** The bean that the old REST API shows a bundle value as; null for a value of a kind it does not show. */
    fun newFieldBean(field: Entity?): Any?
}
