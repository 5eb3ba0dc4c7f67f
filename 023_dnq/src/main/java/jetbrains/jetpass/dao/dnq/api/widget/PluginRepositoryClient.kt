package jetbrains.jetpass.dao.dnq.api.widget

import java.net.URLEncoder

/**
 * Addresses in the repository that widgets are installed from. The repository is set by the
 * system property "jetbrains.hub.widgets.repository.url"; only addresses are made here.
 */
object PluginRepositoryClient {
    /**
     * Read on each call, so a changed property applies at once. Trailing slashes are cut so that
     * paths do not double them.
     */
    private val repositoryUrl: String
        get() = System.getProperty("jetbrains.hub.widgets.repository.url", "http://localhost/plugins").trimEnd('/')

    /**
     * Form encoding is used, so a space becomes "+".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * The page of the widget with the key.
     */
    fun getWidgetPageUrl(key: String): String = "$repositoryUrl/plugin/${encode(key)}"

    /**
     * The icon of the version of the widget with the key.
     */
    fun getIconUrl(key: String, version: String?): String =
        "$repositoryUrl/files/${encode(key)}/${encode(version ?: "latest")}/icon"
}
