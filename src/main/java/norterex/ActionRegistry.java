/*
 * Collects action keys; each register call hands over one key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ActionRegistry
{
    void register(@NotNull String key);
}
