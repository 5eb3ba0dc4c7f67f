package jetbrains.jetpass.userManagement.persistence.migration

/** A migration that a part of the program plugs in after another one: it runs once that one has run. */
abstract class PluggedMigrationImpl : MigrationImpl() {
    /**
     * Must be set before it is read; an unset value throws.
     */
    open lateinit var previousMigration: MigrationImpl
}
