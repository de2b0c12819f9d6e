/*
 * Reads the debug switch from preferences, off when the preference is unset.
 */
package norterex;

final class Flags
{
    private Flags()
    {
    }

    static boolean isDebug()
    {
        return Prefs.getBoolean("debug", false);
    }
}
