/*
 * Repository state that also supplies the AI configuration for annotations.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface LogSnapshot extends RepositoryState
{
    @NotNull
    AiConfiguration getAnnotationModel();
}
