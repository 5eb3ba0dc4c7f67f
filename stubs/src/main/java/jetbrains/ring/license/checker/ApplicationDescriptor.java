// Stand-in for the licence library's ApplicationDescriptor: what the running application tells
// the licence checker about itself.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.Product;

public interface ApplicationDescriptor {
  Product getProduct();

  long getReleaseDate();

  int getMajorVersion();

  int getMinorVersion();

  BuildStatus getBuildStatus();

  int getBuildNumber();

  boolean isHosted();

  int getUsersNumber();

  int getProjectNumber();

  long getIssueNumber();

  int getDiskUsage();
}
