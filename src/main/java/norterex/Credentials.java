package norterex;

/**
 * What getCredentials returns; see the records.
 */
public interface Credentials
{
}
