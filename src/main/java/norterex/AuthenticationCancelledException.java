/*
 * Checked exception with no message or cause; its only constructor takes no arguments.
 */
package norterex;

public class AuthenticationCancelledException extends Exception
{
    public AuthenticationCancelledException()
    {
        super();
    }
}
