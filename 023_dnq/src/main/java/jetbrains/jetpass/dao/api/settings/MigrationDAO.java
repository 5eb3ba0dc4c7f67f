package jetbrains.jetpass.dao.api.settings;

import jetbrains.jetpass.api.settings.Migration;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * The DAO of database migrations.
 */
public interface MigrationDAO extends MutableDAO<Migration> {
}
