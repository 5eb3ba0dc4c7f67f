package jetbrains.jetpass.userManagement.persistence.migration

/** A named point in the order of the migrations, which plugged migrations run after; it changes no data. */
open class OrderMigration(override val name: String) : MigrationImpl() {
    /**
     * The name is given rather than taken from the class, so one class can mark several points in
     * the order.
     */
    override fun apply() {}
}
