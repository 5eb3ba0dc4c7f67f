// Stand-in for the bundle platform's CmdUtil: finds a bundle's start script and runs it.
package com.jetbrains.service.util.cmd;

import com.jetbrains.service.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CmdUtil {
  private CmdUtil() {
  }

  /**
   * The full path of a script under the home folder, with the extension of this system's scripts.
   */
  public static String getScriptName(Path home, String scriptWithoutExtension) {
    return home.resolve(scriptWithoutExtension + (SystemUtil.isWindows() ? ".bat" : ".sh")).toString();
  }

  /**
   * Runs the command in the folder given with the arguments and extra environment entries
   * ("NAME=value"), waiting at most timeoutSeconds (null: one minute), and returns its exit code
   * and its output and error output together.
   */
  public static ExecutionResult executeCommandWithExitCode(String command, Path workDir, String input,
                                                           List<String> arguments, List<String> environment,
                                                           Integer timeoutSeconds) throws IOException, InterruptedException {
    List<String> commandLine = new ArrayList<>();
    if (command.endsWith(".sh") && !SystemUtil.isWindows()) {
      commandLine.add("sh");
    }
    commandLine.add(command);
    commandLine.addAll(arguments);
    ProcessBuilder builder = new ProcessBuilder(commandLine).directory(workDir.toFile()).redirectErrorStream(true);
    for (String entry : environment) {
      int eq = entry.indexOf('=');
      if (eq > 0) {
        builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
      }
    }
    builder.redirectInput(input == null ? ProcessBuilder.Redirect.from(new File(SystemUtil.isWindows() ? "NUL" : "/dev/null")) : ProcessBuilder.Redirect.PIPE);
    Process process = builder.start();
    if (input != null) {
      process.getOutputStream().write(input.getBytes(Charset.defaultCharset()));
      process.getOutputStream().close();
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      in.transferTo(output);
    }
    if (!process.waitFor(timeoutSeconds == null ? 60 : timeoutSeconds, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new IOException("Timed out: " + command);
    }
    return new ExecutionResult(process.exitValue(), output.toString(Charset.defaultCharset().name()));
  }
}
