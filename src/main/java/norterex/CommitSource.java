package norterex;

import org.jetbrains.annotations.NotNull;

public interface CommitSource
{
    /**
     * Hands the commits, newest first, to the query.
     */
    <T> T query(@NotNull GitQuery<Iterable<CommitId>, T> query) throws GitException;
}
