/*
 * Reads and stores a JQL queries value; the setter takes JSON text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DevOpsSettings
{
    @Nullable
    String getJqlQueries();

    void setJqlQueries(@NotNull String json);
}
