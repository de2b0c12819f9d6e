/*
 * A StatusException carrying the fixed message "Restart scan"; its constructor takes no arguments.
 */
package norterex;

class RestartScanException extends StatusException
{
    RestartScanException()
    {
        super("Restart scan");
    }
}
