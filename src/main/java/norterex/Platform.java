/*
 * Detects Windows by the os.name system property starting with Windows.
 */
package norterex;

final class Platform
{
    private Platform()
    {
    }

    static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
