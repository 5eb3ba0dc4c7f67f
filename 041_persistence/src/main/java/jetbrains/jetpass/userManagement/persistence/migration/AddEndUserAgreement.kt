package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings

/** Gives a database made before there was an end user agreement its (disabled) agreement. */
class AddEndUserAgreement : MigrationImpl() {
    override fun apply() {
        // Only a read and nothing is assigned; the read itself is the migration.
        XdPublicSettings.instance.endUserAgreement
    }
}
