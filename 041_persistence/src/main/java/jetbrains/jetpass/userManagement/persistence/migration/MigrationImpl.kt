package jetbrains.jetpass.userManagement.persistence.migration

/** A change of the stored data that runs once, when the database is upgraded; it is known by its class name. */
abstract class MigrationImpl {
    /**
     * Renaming the class changes the name the migration is known by.
     */
    open val name: String
        get() = javaClass.simpleName

    abstract fun apply()

    override fun toString() = name
}
