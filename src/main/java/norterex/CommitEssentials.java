package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The hash of the inputs that fix a commit's diff.
 */
record CommitEssentials(@NotNull String hash)
{
}
