/*
 * Runs migration actions so that at most one action that is not read-only executes at a time,
 * while read-only actions run freely.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.AlreadyInUseException;

import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public class HubActionExecutor {

  //allows only one non-readonly operation at time
  private final ReentrantLock executionLock = new ReentrantLock();

  public final <T> T execute(@NotNull HubMigrationAction<T> action) throws AdminConsoleException {
    if (action.isReadOnly()) {
      return action.execute();
    } else if (executionLock.tryLock()) {
      try {
        return action.execute();
      } finally {
        executionLock.unlock();
      }
    } else {
      throw new AlreadyInUseException(action.getClass().getSimpleName());
    }
  }
}
