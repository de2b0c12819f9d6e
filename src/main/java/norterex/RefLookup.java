package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a query on the snapshot's repository.
 */
public interface RefLookup
{
    <T> T query(@NotNull GitQuery<Repository, T> query) throws GitException;
}
