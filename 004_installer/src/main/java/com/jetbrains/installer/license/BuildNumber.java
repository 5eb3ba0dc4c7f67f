/*
 * Turns a license's raw build integer into either a named special build category or one concrete
 * build. parseBuildNumber is the only way to create an instance: it matches the integer against
 * the enum ids and otherwise wraps it as SINGLE, and toString renders the result for display.
 */
package com.jetbrains.installer.license;

public class BuildNumber {
  enum BuildNumberType {
    ANY(Integer.MAX_VALUE, "Unlimited"),
    EAP(1000000, "Early Access Preview only"),
    BETA(1000001, "Beta only"),
    RC(1000002, "Release Candidate only"),
    SINGLE(-1, "Single build only");

    private final int id;
    private final String name;

    BuildNumberType(int id, String name) {
      this.id = id;
      this.name = name;
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }
  }

  private int build;
  private BuildNumberType type;

  public static BuildNumber parseBuildNumber(int build) {
    for (BuildNumberType buildNumberType : BuildNumberType.values()) {
      // SINGLE is skipped because its id is a marker, so every unmatched value, -1 included,
      // becomes SINGLE. For example, 1000001 yields BETA, while 1234 yields SINGLE shown as "Only
      // build 1234".
      if (buildNumberType != BuildNumberType.SINGLE && buildNumberType.getId() == build) {
        return new BuildNumber(buildNumberType);
      }
    }
    return new BuildNumber(build);
  }

  private BuildNumber(BuildNumberType type) {
    // Special categories store their own id as the build, so getBuild on ANY returns
    // Integer.MAX_VALUE.
    this(type.getId(), type);
  }

  private BuildNumber(int build) {
    this(build, BuildNumberType.SINGLE);
  }

  private BuildNumber(int build, BuildNumberType type) {
    this.build = build;
    this.type = type;
  }

  @Override
  public String toString() {
    if (getType() == BuildNumberType.SINGLE) {

      return "Only build " + getBuild();
    }
    else {
      return type.getName();
    }
  }

  public int getBuild() {
    return build;
  }

  public BuildNumberType getType() {
    return type;
  }
}
