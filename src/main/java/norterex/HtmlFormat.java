/*
 * Helpers that turn SWT colors and plain text into HTML fragments.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class HtmlFormat
{
    private HtmlFormat()
    {
    }

    @NotNull
    public static String toHtmlColor(@NotNull Color color)
    {
        // Each channel becomes two lowercase hex digits, e.g. red 255, green 128, blue 0 gives
        // "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Escapes the HTML special characters; non-ASCII characters become numeric references.
     *
     * @param nbsp whether spaces become non-breaking spaces.
     */
    @NotNull
    public static String escapeHtml(@NotNull String s, boolean nbsp)
    {
        StringBuilder sb = new StringBuilder();
        // Iterating code points rather than chars keeps a supplementary character as one
        // reference, e.g. U+1F600 becomes "&#128512;" instead of two surrogate references.
        s.codePoints().forEach(c -> {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case ' ' -> sb.append(nbsp ? "&nbsp;" : " ");
            default -> {
                // Remaining ASCII, including apostrophes and control characters, is copied
                // unchanged.
                if (c < 0x80) {
                    sb.append((char) c);
                }
                else {
                    sb.append("&#").append(c).append(';');
                }
            }
            }
        });
        return sb.toString();
    }
}
