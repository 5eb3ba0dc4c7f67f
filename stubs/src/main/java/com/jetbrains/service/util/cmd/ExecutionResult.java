// Stand-in for the bundle platform's ExecutionResult: the exit code and output of a command.
package com.jetbrains.service.util.cmd;

public class ExecutionResult {
  public final int exitCode;
  public final String myCommandOutput;

  public ExecutionResult(int exitCode, String commandOutput) {
    this.exitCode = exitCode;
    this.myCommandOutput = commandOutput;
  }
}
