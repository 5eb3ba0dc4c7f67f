package jetbrains.jetpass.hub2hub

/** How an imported entity in conflict with a local one is taken in; ASK waits for the administrator's choice. */
enum class ResolutionType {
    CREATE, MERGE, SKIP, ASK;

    companion object {
        /**
         * Surrounding spaces and letter case are ignored; an unknown name throws
         * IllegalArgumentException.
         */
        fun fromString(type: String): ResolutionType = valueOf(type.trim().uppercase())
    }
}
