// Stand-in for the web runtime's HostToBaseUrlConfiguration: the application's base URL, as configured or as a
// default set at start, used where no request tells the address (mails, jobs).
package webr.framework.url

open class HostToBaseUrlConfiguration {
    /** The base URL set at start (from the configuration or the stored home URL). */
    var defaultBaseUrl: String? = null

    /** The configured base URL; null when none is configured. */
    open val configuredHostToBaseUrl: String?
        get() = defaultBaseUrl

    /** The base URL to use outside a request. */
    open val baseUrlOutsideRequest: String
        get() = defaultBaseUrl ?: throw IllegalStateException("No base URL is configured")
}
