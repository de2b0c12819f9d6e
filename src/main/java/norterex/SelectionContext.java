package norterex;

import org.jetbrains.annotations.NotNull;

public interface SelectionContext
{
    /**
     * @return the commit-message operation the user selected.
     */
    @NotNull
    CommitMessageConfig getOperation();
}
