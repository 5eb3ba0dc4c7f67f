/*
 * Holds one hosted part's fixed description and the factory that builds its Jetty context, plus a
 * state that BundleStart moves from STARTING to RUNNING or FAILED as it starts the part and that
 * the status queries read.
 */
package com.jetbrains.bundle.start;

import java.util.function.Function;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * One part of the bundle that the start hosts under its own context path, with the state of its
 * context.
 */
public class HostedPart {
  public enum State { STARTING, RUNNING, FAILED }

  private final String id;
  private final String name;
  private final String contextPath;
  private final boolean internal;
  private final boolean isDefault;
  private final Function<BundleStart, ServletContextHandler> contextFactory;
  /**
   * Volatile so threads other than the one running start() see the latest state; every part begins
   * as STARTING.
   */
  private volatile State state = State.STARTING;
  private volatile String failure;

  public HostedPart(String id, String name, String contextPath, boolean internal, boolean isDefault,
                    Function<BundleStart, ServletContextHandler> contextFactory) {
    this.id = id;
    this.name = name;
    this.contextPath = contextPath;
    this.internal = internal;
    this.isDefault = isDefault;
    this.contextFactory = contextFactory;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getContextPath() {
    return contextPath;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public State getState() {
    return state;
  }

  public String getFailure() {
    return failure;
  }

  ServletContextHandler createContext(BundleStart start) {
    ServletContextHandler context = contextFactory.apply(start);
    // Set after the factory runs, so it replaces any path the factory's context already had.
    context.setContextPath(contextPath);
    return context;
  }

  void started() {
    state = State.RUNNING;
  }

  void failed(Throwable cause) {
    // Written before the state, so a reader that sees FAILED also sees the message; a null message
    // is stored as the text "null".
    failure = String.valueOf(cause.getMessage());
    state = State.FAILED;
  }
}
