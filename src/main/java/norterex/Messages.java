package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * User-visible texts; the product has one language.
 */
public final class Messages
{
    private Messages()
    {
    }

    @NotNull
    public static String localize(@NotNull String text)
    {
        return text;
    }
}
