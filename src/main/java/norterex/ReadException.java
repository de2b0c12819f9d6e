/*
 * A StatusException subtype that carries an IOException as its cause.
 */
package norterex;

class ReadException extends StatusException
{
    ReadException(java.io.IOException cause)
    {
        super(cause);
    }
}
