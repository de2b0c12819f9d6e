package norterex;

/**
 * A config value that can't be parsed.
 */
public class ConfigValueException extends ConfigException
{
    public ConfigValueException(String message)
    {
        super(message);
    }

    public ConfigValueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
