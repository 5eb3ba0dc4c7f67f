// Stand-in for the entity store library's EnvironmentConfig: settings of an environment.
package jetbrains.exodus.env

class EnvironmentConfig {
    var envIsReadonly = false
    var isManagementEnabled = true
    var isLogCacheShared = true
    var isLogCacheUseNio = true

    fun setEnvIsReadonly(value: Boolean) = apply { envIsReadonly = value }
    fun setManagementEnabled(value: Boolean) = apply { isManagementEnabled = value }
    fun setLogCacheShared(value: Boolean) = apply { isLogCacheShared = value }
    fun setLogCacheUseNio(value: Boolean) = apply { isLogCacheUseNio = value }
}
