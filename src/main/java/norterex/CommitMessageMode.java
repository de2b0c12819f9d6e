/*
 * Modes of commit-message generation with their config spelling; MERGE, written merge, is the only
 * one.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum CommitMessageMode
{
    MERGE("merge");

    private final String value;

    CommitMessageMode(String value)
    {
        this.value = value;
    }

    @NotNull
    public static CommitMessageMode parse(@Nullable String mode, @NotNull CommitMessageMode defaultValue) throws ConfigException
    {
        if (mode == null) {
            return defaultValue;
        }
        // Exact, case-sensitive match on the config spelling: merge gives MERGE, while Merge or an
        // unknown word throws ConfigException.
        return Arrays.stream(values())
                .filter(m -> m.value.equals(mode))
                .findFirst()
                .orElseThrow(() -> new ConfigException("Invalid mode '" + mode + "'"));
    }
}
