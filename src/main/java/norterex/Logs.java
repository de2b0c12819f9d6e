/*
 * Static factory; each call to get returns a new wrapper around the named java.util.logging
 * logger.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Logs
{
    private Logs()
    {
    }

    @NotNull
    public static Logger get(@NotNull String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
