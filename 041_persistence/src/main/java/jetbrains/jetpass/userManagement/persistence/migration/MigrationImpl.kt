package jetbrains.jetpass.userManagement.persistence.migration

/** A change of the stored data that runs once, when the database is upgraded; its id is its class name. */
abstract class MigrationImpl {
    open val id: String
        get() = javaClass.simpleName

    abstract fun apply()

    override fun toString() = id
}
