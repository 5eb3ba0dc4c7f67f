/*
 * Supplies the Spring MigrationContainer bean whose list decides which migrations the DAO reports.
 */
@file:JvmName("JetPassMigrationDAOKt")

package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer

internal val jetPassMigrationContainer: MigrationContainer by SpringUtils.bean()
