package norterex;

/**
 * @param timeoutMs the HTTP request timeout
 * @param debug     whether request and response bodies are logged
 */
public record ConnectionSettings(int timeoutMs, boolean debug)
{
}
