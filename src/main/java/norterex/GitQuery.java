/*
 * Function from an input to a result that may fail with GitException, usable as a lambda.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface GitQuery<A, T>
{
    T apply(@NotNull A input) throws GitException;
}
