// Stand-in for the entity store library's PersistentEntityStores: opens a named store in an environment.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.Environments
import java.io.File

object PersistentEntityStores {
    @JvmStatic
    fun newInstance(config: PersistentEntityStoreConfig, environment: Environment, name: String) =
        PersistentEntityStoreImpl(environment, name, config)

    @JvmStatic
    fun newInstance(environment: Environment, name: String) = PersistentEntityStoreImpl(environment, name)

    /** A store named "teamsysstore" in a new environment on [dir]. */
    @JvmStatic
    fun newInstance(dir: File) = PersistentEntityStoreImpl(Environments.newInstance(dir), "teamsysstore")
}
