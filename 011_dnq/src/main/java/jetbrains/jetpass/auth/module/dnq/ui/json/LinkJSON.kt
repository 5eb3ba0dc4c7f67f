package jetbrains.jetpass.auth.module.dnq.ui.json

/**
 * A link the login page shows.
 */
class LinkJSON {
    /**
     * Null until set. Nothing checks its form.
     */
    var url: String? = null
}
