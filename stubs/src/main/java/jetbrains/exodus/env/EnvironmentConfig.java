// Stand-in for the entity store library's EnvironmentConfig: settings of an environment.
package jetbrains.exodus.env;

public class EnvironmentConfig {
    private boolean envIsReadonly;
    private boolean managementEnabled = true;
    private boolean logCacheShared = true;
    private boolean logCacheUseNio = true;

    /** A read-only environment can't be written, and its data files are never rewritten. */
    public boolean getEnvIsReadonly() {
        return envIsReadonly;
    }

    public EnvironmentConfig setEnvIsReadonly(boolean value) {
        envIsReadonly = value;
        return this;
    }

    // The stand-in has no management beans or log cache; these settings are only kept.
    public EnvironmentConfig setManagementEnabled(boolean value) {
        managementEnabled = value;
        return this;
    }

    public EnvironmentConfig setLogCacheShared(boolean value) {
        logCacheShared = value;
        return this;
    }

    public EnvironmentConfig setLogCacheUseNio(boolean value) {
        logCacheUseNio = value;
        return this;
    }
}
