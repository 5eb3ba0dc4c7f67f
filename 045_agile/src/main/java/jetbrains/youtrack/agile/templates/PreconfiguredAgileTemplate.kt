package jetbrains.youtrack.agile.templates

/** A kind of board that the tracker brings. */
abstract class PreconfiguredAgileTemplate : AgileTemplate()
