/*
 * Status exception whose message is the key, a colon and space, then the path.
 */
package norterex;

class MissingEntryException extends StatusException
{
    MissingEntryException(String messageKey, String path)
    {
        super(messageKey + ": " + path);
    }
}
