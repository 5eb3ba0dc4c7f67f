package jetbrains.jetpass.userManagement.persistence.migration

/**
 * The migrations of the stored data that the server knows, in the order they run.
 */
open class MigrationContainer(
    val allMigrations: List<MigrationImpl> = listOf(FixBackLinksForAvatars(), FixBrokenDefaultRoleKeyAndNameIndex())
)
