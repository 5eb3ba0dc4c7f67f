package jetbrains.charisma.smartui.persistent

/** What a search or a command works in: words it resolved, kept between parsing and running it. */
class Context {
    val attributes: MutableMap<String, Any?> = HashMap()
}
