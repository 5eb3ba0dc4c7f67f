// Stand-in for the entity store library's Environments: opens an environment on a directory.
package jetbrains.exodus.env

import java.io.File

object Environments {
    @JvmStatic
    @JvmOverloads
    fun newInstance(dir: File, config: EnvironmentConfig = EnvironmentConfig()): Environment = EnvironmentImpl(dir, config)

    @JvmStatic
    @JvmOverloads
    fun newInstance(dir: String, config: EnvironmentConfig = EnvironmentConfig()): Environment = EnvironmentImpl(File(dir), config)
}
