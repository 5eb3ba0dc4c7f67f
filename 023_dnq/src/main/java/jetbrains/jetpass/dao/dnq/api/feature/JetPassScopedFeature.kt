/*
 * Feature whose scopes are the authority holders attached to its stored record, exposed as API
 * objects through the container's DAOs.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag
import kotlinx.dnq.query.filterIsInstance

class JetPassScopedFeature(
  flag: FeatureFlag,
  container: JetPassDAOContainer
) : JetPassHubFeature(flag, container), ScopedFeature {
  /**
   * Splits scopeHolders into user groups, project teams and users, converts each part with the
   * matching DAO, and unions the three; a feature with no stored record has no scopes.
   */
  override fun getScopes(): Iterable<AuthorityHolder> = legacyTransactional {
    xd?.let {
      // Holders of any other type match none of the three filters and are left out.
      UnionSequence(
        (UnionSequence(
          it.scopeHolders.filterIsInstance(XdBaseUserGroup).toSequence(container.jetPassUserGroupDAO),
          it.scopeHolders.filterIsInstance(XdProjectTeam).toSequence(container.jetPassProjectTeamDAO)
        )),
        it.scopeHolders.filterIsInstance(XdBaseUser).toSequence(container.jetPassUserDAO)
      )
    } ?: EmptySequence
  }
}
