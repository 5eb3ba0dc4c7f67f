package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.query.firstOrNull

/** The entity type of settings kept once: the instance is made with its defaults (reset) when missing. */
abstract class XdSingletonSettingsEntityType<T : XdSettings>(entityTypeName: String) : XdUUIDObjectNaturalEntityType<T>(entityTypeName) {
    /** The settings type of the entity. */
    abstract val TYPE: String

    /**
     * Named getSingleton on the JVM because the getter's default name would clash with
     * getInstance().
     */
    @get:JvmName("getSingleton")
    val instance: T
        get() = getInstance()

    /**
     * A missing instance is created with its reset() defaults.
     */
    fun getInstance(): T = all().firstOrNull() ?: new { reset() }

    /**
     * Creates the instance when the type is set up, so it exists before first use.
     */
    override fun initEntityType() {
        getInstance()
    }
}
