package jetbrains.youtrack.persistent

/** The user whose draft the issue is; none, as the tracker keeps no drafts (an issue is reported as it is made). */
val XdIssue.draftOwner: XdUser? get() = null
