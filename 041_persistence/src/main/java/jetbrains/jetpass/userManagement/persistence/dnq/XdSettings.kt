package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

/**
 * Base of the hub's settings entities, each of one settings type. It also leads to every kind of
 * settings, so the audit sees them as fields of one object.
 */
abstract class XdSettings(entity: Entity, val type: String) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSettings>("JPSettings")

    /** Refuses the flush when the property is not set ([isSet] says what counts as set). */
    protected fun <S : XdSettings, T> S.failIfValueNotSet(property: KProperty1<S, T>, isSet: (T) -> Boolean = { it != null && it != "" }) {
        if (!isSet(property.get(this))) {
            // The exception names the property by its database name, not the Kotlin name.
            throw NullPropertyException(entity as TransientEntity, property.getDBName())
        }
    }

    /** Puts the default values back. */
    open fun reset() {}

    /**
     * Goes through XdRoots.hubLicense, which throws when no licence settings are stored.
     */
    val licenseSettings: XdLicenseSettings?
        get() = XdRoots.hubLicense
    val backupSettings: XdBackupSettings
        get() = XdBackupSettings.instance
    val publicSettings: XdPublicSettings
        get() = XdPublicSettings.instance
    val smtpSettings: XdSMTPSettings
        get() = XdSMTPSettings.instance
    val jabberSettings: XdJabberSettings
        get() = XdJabberSettings.instance
    val importSettings: XdImportSettings
        get() = XdImportSettings.instance
    val throttlingSettings: XdThrottlingSettings
        get() = XdThrottlingSettings.instance

    /**
     * The settings type, e.g. "public" or "throttling".
     */
    override val presentation: String
        get() = type
}
