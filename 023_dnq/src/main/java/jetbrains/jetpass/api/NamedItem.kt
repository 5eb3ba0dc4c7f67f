package jetbrains.jetpass.api

/**
 * An item with a technical id and a name.
 */
interface NamedItem : IdItem {
    /**
     * May be null, unlike the non-null name of AuthorityHolder.
     */
    val name: String?
}
