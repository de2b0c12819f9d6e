/*
 * Checked exception for status work, built from a message or a cause.
 */
package norterex;

public class StatusException extends Exception
{
    public StatusException(String message)
    {
        super(message);
    }

    public StatusException(Throwable cause)
    {
        super(cause);
    }
}
