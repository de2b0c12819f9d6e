/*
 * Callback that receives keys one at a time as a caller gathers them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface KeyCollector
{
    void add(@NotNull String key);
}
