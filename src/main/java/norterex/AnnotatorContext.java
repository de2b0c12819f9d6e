package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's services for the commit annotator.
 */
public interface AnnotatorContext
{
    void register(@NotNull Annotator<?> annotator);

    @NotNull
    Executor getExecutor();

    boolean isRunning();

    @NotNull
    LogContext createLogContext(@NotNull RepoState state);

    @NotNull
    UiContext getDialogOwner();

    @NotNull
    UiContext getUiContext();

    /**
     * @return an access to the snapshot's repository, e.g. new RepositoryAccess(repository).
     */
    @NotNull
    RepositoryAccess openAccess(@NotNull LogSnapshot snapshot) throws GitException;

    void setProgress(@Nullable Boolean active, @Nullable String message, @NotNull Object source);

    void reportError(@NotNull String message, @NotNull Object source);
}
