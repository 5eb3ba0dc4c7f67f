package jetbrains.charisma.smartui.comments

import jetbrains.exodus.entitystore.Entity

/** A comment (or draft) as the issue page shows it. */
class CommentWrapper(val comment: Entity)
