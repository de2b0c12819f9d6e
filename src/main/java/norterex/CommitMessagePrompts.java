package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitMessagePrompts
{
    private CommitMessagePrompts()
    {
    }

    /**
     * @return the commit-message entry the user selected, else the first, or null if there is none.
     */
    @Nullable
    static CommitMessageConfig find(@NotNull AiConfiguration configuration, @NotNull AiSettings settings)
    {
        List<?> entries = configuration.getCommitMessages();
        for (Object entry : entries) {
            if (((CommitMessageConfig) entry).name.equals(settings.getCommitMessageConfigName())) {
                return (CommitMessageConfig) entry;
            }
        }
        return entries.isEmpty() ? null : (CommitMessageConfig) entries.getFirst();
    }
}
