/*
 * Builds the extra JVM options the launcher adds when starting the application, so that ALPN for
 * TLS works on the detected Java runtime. A version table, loaded once from a classpath properties
 * file, maps Java version strings to alpn-boot jar versions. getJvmOptions picks a jar version in
 * one of three ways: an exact lookup, a special check for 8u181 distribution packages, or a
 * fallback to the highest mapped Java 8 update. It then prepends that jar from the app lib folder
 * to the boot class path. For runtimes whose version does not start with "1." it adds an extra
 * library directory option.
 */
package com.jetbrains.bundle.launcher.conf.provider;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.configs.AppJavaInfo;
import com.jetbrains.launcher.configs.JvmOptionsProvider;
import com.jetbrains.launcher.plugins.PluginContext;
import com.jetbrains.launcher.util.AppRuntimeUtil;
import com.jetbrains.launcher.util.JavaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundleJvmOptionsProviderImpl implements JvmOptionsProvider {

    /**
     * Filled only by the static initializer below and shared by every instance; keys are Java
     * version strings and values are alpn-boot versions.
     */
    final static Map<String, String> versionMap = new HashMap<>();

    static {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(BundleJvmOptionsProviderImpl.class.getResourceAsStream("/version_mapping.properties")))) {
            String line;
            while ((line = br.readLine()) != null) {
                // A blank line or a line without "=" makes versions[1] throw. The catch then
                // prints the trace and keeps only the entries read so far; a missing resource
                // likewise leaves the map empty.
                String[] versions = line.split("=");
                versionMap.put(versions[0], versions[1]);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    @NotNull
    public List<String> getJvmOptions(@NotNull PluginContext context, @NotNull AppJavaInfo appJavaInfo, @NotNull AppFiles appFiles) {
        final List<String> jvmOptions = new ArrayList<String>();

        String alpnBootVersion = null;
        final String javaVersion = appJavaInfo.getVersion().getVersion();
        // 8u181 is checked before the plain lookup so that its mapped jar is used only for the
        // accepted package builds.
        if ("1.8.0_181".equals(javaVersion)) {
            // 8u181 Ubuntu/Debian packages are only supported for one exact runtime build each
            alpnBootVersion = resolveAlpnBootJarForJava8u181(appJavaInfo.getVersion());
        } else if (versionMap.containsKey(javaVersion)){
            alpnBootVersion = versionMap.get(javaVersion);
        } else if (javaVersion.startsWith("1.8.")){
            // Unmapped Java 8 updates reuse the jar for the highest mapped update; with an empty
            // map, Collections.max throws NoSuchElementException.
            alpnBootVersion = getAlpnBootForLatestJre8();
        }

        if (alpnBootVersion != null){
            File libFolder = appFiles.getAppLibFolder();
            // For a mapped version V this prepends <lib>/alpn/1.8/alpn-boot-V.jar, so its classes
            // take precedence over the runtime's own.
            jvmOptions.add("-Xbootclasspath/p:" + libFolder.getAbsolutePath() + "/alpn/1.8/" + buildJarName(alpnBootVersion));
        }

        if (!javaVersion.startsWith("1.")) {
            jvmOptions.add(AppRuntimeUtil.extraLibDirsToJvmOption(new String[]{"/alpn/1.9/"}));
        }
        return jvmOptions;
    }

    @Nullable
    private String resolveAlpnBootJarForJava8u181(JavaUtil.JavaVersion javaVersionInfo){
        final String javaVersion = javaVersionInfo.getVersion();
        String alpnBootVersion = null;
        final String javaRuntimeVersion = javaVersionInfo.getRuntimeVersion();
        // Ubuntu and Debian runtimes are accepted only for one exact build string; other builds
        // get a warning and a null result. Any other or missing runtime version falls through to
        // the plain map entry.
        if (javaRuntimeVersion != null && javaRuntimeVersion.contains("ubuntu")){
            if (javaRuntimeVersion.equals("1.8.0_181-8u181-b13-0ubuntu0.16.04.1-b13")){
                alpnBootVersion = versionMap.get(javaVersion);
            } else {
                reportIncompatibleJava8(javaRuntimeVersion);
            }
        } else if (javaRuntimeVersion != null && javaRuntimeVersion.contains("~deb")){
            if (javaRuntimeVersion.equals("1.8.0_181-8u181-b13-1~deb9u1-b13")){
                alpnBootVersion = versionMap.get(javaVersion);
            } else {
                reportIncompatibleJava8(javaRuntimeVersion);
            }
        } else {
            alpnBootVersion = versionMap.get(javaVersion);
        }
        return alpnBootVersion;
    }

    private void reportIncompatibleJava8(String javaRuntimeVersion) {
        System.out.println(String.format("WARN: Incompatible java package %s is detected. Skip adding alpn-boot jar to java bootstrap classpath...", javaRuntimeVersion));
        System.out.println("WARN: Built-in TLS support won't work. Please use latest available Oracle jre 8 package in order to start with built-in TLS support...");
    }

    static String getAlpnBootForLatestJre8(){
        return versionMap.get(Collections.max(versionMap.keySet(), new Comparator<String>() {
            @Override
            public int compare(@NotNull String o1, @NotNull String o2) {
                return parseJavaUpdateNumber(o1) - parseJavaUpdateNumber(o2);
            }
        }));
    }

    static int parseJavaUpdateNumber(@NotNull String o1) {
        // The dots in the pattern match any character, so "1.8.0_181" becomes "0181", giving 181,
        // and "1.8.0" becomes "0". A key of another shape throws NumberFormatException.
        return Integer.parseInt(o1.replaceFirst("1.8.0_?", "0"));
    }

    private String buildJarName(String version){
        return "alpn-boot-" + version + ".jar";
    }
}
