package jetbrains.hub.server.feature

/** How failed logins are throttled: per tracked key (address or login), with the keys never throttled. */
object LoginThrottlingConfiguration {
    var maxOfTrackingKeys = 10000
    var maxOfFailuresPerKey = 10
    /**
     * With the period below, the defaults forgive one failure every 60 seconds.
     * ThrottlingInitializer turns the two into one delay.
     */
    var cooldownValuePerPeriod = 1
    var cooldownPeriodInSeconds = 60
    var isEnabled = true
    var whiteList: List<Entry> = emptyList()

    /** A key (an address, a subnet in CIDR notation or a login) that is never throttled. */
    class Entry(private val notation: String) {
        // The notation is kept as given, with no parsing.
        fun toStringNotation() = notation
    }
}
