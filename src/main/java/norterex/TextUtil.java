/*
 * Static string helpers for clamped substrings, hex output, trimming and character checks.
 */
package norterex;

import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextUtil
{
    private TextUtil()
    {
    }

    /**
     * Like String.substring, but with both indices clamped to the string's length.
     */
    @NotNull
    public static String substring(@NotNull String s, int from, int to)
    {
        // Example: for "abc" with from 5 and to 10, end is 3 and start is 3, giving ""; negative
        // indices are not clamped.
        int end = Math.min(to, s.length());
        return s.substring(Math.min(from, end), end);
    }

    @NotNull
    public static String toHex(byte @NotNull [] bytes, boolean upperCase)
    {
        HexFormat format = HexFormat.of();
        // HexFormat.of() gives lowercase digits; upperCase switches them to uppercase.
        return (upperCase ? format.withUpperCase() : format).formatHex(bytes);
    }

    public static boolean containsChar(@NotNull String s, char c)
    {
        return s.indexOf(c) >= 0;
    }

    @Nullable
    public static String trimToNull(@Nullable String s)
    {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        // Blank input such as "  " yields null, not an empty string.
        return trimmed.isEmpty() ? null : trimmed;
    }

    @NotNull
    public static String ensureEndsWith(@NotNull String s, char c)
    {
        return s.endsWith(String.valueOf(c)) ? s : s + c;
    }

    /**
     * @return true if every character of s is one of chars.
     */
    public static boolean containsOnly(@NotNull String s, @NotNull String chars)
    {
        // An empty s yields true, since allMatch holds over no characters.
        return s.chars().allMatch(c -> chars.indexOf(c) >= 0);
    }
}
