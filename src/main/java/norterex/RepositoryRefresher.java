/*
 * Single-method callback handed a non-null RepositoryState snapshot.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepositoryRefresher
{
    void refresh(@NotNull RepositoryState state);
}
