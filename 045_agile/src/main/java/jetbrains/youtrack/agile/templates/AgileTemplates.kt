package jetbrains.youtrack.agile.templates

/** The kinds of boards a new board can be made as, by name. */
object AgileTemplates {
    /**
     * The only template; a new board can be made only as this kind or with no template.
     */
    val templates: List<AgileTemplate> = listOf(VersionBasedAgileTemplate)
}
