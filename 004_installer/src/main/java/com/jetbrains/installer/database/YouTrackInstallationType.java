/*
 * Names the installation kinds recognised when reading the stored bundleInstallationType value.
 */
package com.jetbrains.installer.database;

public enum YouTrackInstallationType {
    JAR,CLOUD, WAR, EXE,BUNDLE
}
