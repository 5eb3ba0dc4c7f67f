// Stand-in for the licence library's BuildStatus: the release status of the running build.
package jetbrains.ring.license;

public enum BuildStatus {
  EAP, BETA, RELEASE_CANDIDATE, RELEASE
}
