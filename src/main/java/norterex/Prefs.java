/*
 * Looks up string and boolean settings by key, using the caller's default when the key is unset.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Preferences, read from JVM system properties.
 */
final class Prefs
{
    private Prefs()
    {
    }

    @Nullable
    static String getString(String key, @Nullable String def)
    {
        return System.getProperty(key, def);
    }

    static boolean getBoolean(String key, boolean def)
    {
        // Only a set value of true, in any letter case, gives true; a set value such as yes gives
        // false even when def is true.
        return Boolean.parseBoolean(System.getProperty(key, String.valueOf(def)));
    }
}
