package jetbrains.jetpass.userManagement.persistence.feature

/**
 * A feature the server knows by its key: what it is called and does, whether switching it needs a
 * restart and whether it is on while no administrator has set it.
 */
interface FeatureFlag {
    /**
     * The key the server knows the feature by; name and description only describe it.
     */
    val key: String
    val name: String
    val description: String?
    val isRestartRequired: Boolean
    val isEnabledByDefault: Boolean
}
