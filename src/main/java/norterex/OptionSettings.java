/*
 * Reads and writes boolean options by string key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface OptionSettings
{
    boolean getBoolean(@NotNull String key);

    void setBoolean(@NotNull String key, boolean value);
}
