package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

/** The project that stands for the whole hub: roles in it apply in every project. */
class XdGlobalProject(entity: Entity) : XdProject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdGlobalProject>("JPGlobalProject") {
        const val NAME = "Global"
        const val KEY = "GLOBAL"

        /**
         * Renamed for the JVM: the getter would otherwise be getInstance and clash with the
         * function below.
         */
        @get:JvmName("getSingleton")
        val instance: XdGlobalProject by xdSingleton(XdGlobalProject) {
            name = NAME
            key = KEY
        }

        fun getInstance(): XdGlobalProject = instance
    }

    override val global: Boolean
        get() = true
}
