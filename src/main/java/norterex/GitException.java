/*
 * Checked exception for failed Git operations, built from a message, a cause, or both.
 */
package norterex;

public class GitException extends Exception
{
    public GitException(String message)
    {
        super(message);
    }

    public GitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GitException(Throwable cause)
    {
        super(cause);
    }
}
