/*
 * Gives the first seven hex characters of a commit id as its short form.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CommitIds
{
    private CommitIds()
    {
    }

    @NotNull
    public static String abbreviate(@NotNull CommitId id)
    {
        return id.toHexString().substring(0, 7);
    }
}
