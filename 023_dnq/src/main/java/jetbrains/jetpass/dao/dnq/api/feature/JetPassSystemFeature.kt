/*
 * Feature with no scopes: all behaviour comes from JetPassHubFeature, and the type only marks it
 * as a SystemFeature.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.feature.SystemFeature
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

class JetPassSystemFeature(
  flag: FeatureFlag,
  container: JetPassDAOContainer
) : JetPassHubFeature(flag, container), SystemFeature
