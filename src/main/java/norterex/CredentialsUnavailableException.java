/*
 * A checked exception with no message or cause; only its type carries meaning.
 */
package norterex;

class CredentialsUnavailableException extends Exception
{
    CredentialsUnavailableException()
    {
        super();
    }
}
