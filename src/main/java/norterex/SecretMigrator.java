package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Moves a secret stored under an old numbered id to its new name.
 */
public interface SecretMigrator
{
    void migrate(int oldId, @NotNull String key);
}
