/*
 * Callback run with an open RepositoryAccess; returns a boolean and may throw GitException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface RepositoryOperation
{
    boolean apply(@NotNull RepositoryAccess access) throws GitException;
}
