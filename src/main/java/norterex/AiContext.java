package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host side of the AI commit features.
 */
public interface AiContext
{
    void register(@NotNull AiCommitFeature feature);

    @NotNull
    Executor getTaskRunner();

    @NotNull
    AiSettings getSettings();

    /**
     * @return new RepositoryAccess(repository) for the state's repository.
     */
    @NotNull
    RepositoryAccess openRepository(@NotNull RepositoryState state) throws GitException;

    @NotNull
    UiContext getDisplay();

    @NotNull
    UiContext getShell();

    void showProgress(@Nullable Boolean active, @Nullable StatusMessage message, @NotNull Object source);

    void showStatus(@Nullable StatusMessage message, @NotNull Object source);
}
