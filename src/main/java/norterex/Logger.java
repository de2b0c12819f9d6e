/*
 * Wraps a java.util.logging logger and maps trace, debug, info and warn to the FINEST, FINE, INFO
 * and WARNING levels. The two enabled checks test the same levels as trace and debug, so callers
 * can skip building messages that would be dropped.
 */
package norterex;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

/**
 * A named logger, backed by java.util.logging.
 */
public final class Logger
{
    private final java.util.logging.Logger logger;

    Logger(@NotNull java.util.logging.Logger logger)
    {
        super();
        this.logger = logger;
    }

    public void trace(String message)
    {
        logger.finest(message);
    }

    public void debug(String message)
    {
        logger.fine(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void warn(String message)
    {
        logger.warning(message);
    }

    public boolean isTraceEnabled()
    {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }
}
