/*
 * Lower-cases with the root locale, so results don't depend on the default locale.
 */
package norterex;

import java.util.Locale;

final class CaseFold
{
    private CaseFold()
    {
    }

    static String fold(String s)
    {
        return s.toLowerCase(Locale.ROOT);
    }
}
