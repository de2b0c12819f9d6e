package norterex;

/**
 * The host's context of an interactive annotation; supplies the API keys.
 */
public interface LogContext extends ApiKeyProvider
{
}
