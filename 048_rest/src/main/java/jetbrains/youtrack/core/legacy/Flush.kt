package jetbrains.youtrack.core.legacy

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** Saves the changes of the current session, checking the constraints; the session stays open. */
fun flush() {
    // Works on the current thread's transient session, so it must run inside one.
    DnqUtils.getCurrentTransientSession().flush()
}
