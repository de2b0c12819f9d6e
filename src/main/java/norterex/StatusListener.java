package norterex;

/**
 * Host-provided listener of a scan; nothing is called on it.
 */
public interface StatusListener
{
}
