/*
 * Single-method callback that receives a LogSnapshot to refresh from.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface LogRefresher
{
    void refresh(@NotNull LogSnapshot snapshot);
}
