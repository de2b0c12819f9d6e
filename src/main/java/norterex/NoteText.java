/*
 * Parses note text into an optional title, a body and a trailing block of properties, and formats
 * those parts back into text. parse splits on blank lines, takes the last paragraph as properties
 * only when every line matches the key-value pattern, and takes the first as the title only when
 * it is one line and more paragraphs follow. The with methods return new objects, and withProperty
 * copies the property map before changing it.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A note: [("# " if header) title, blank line,] body [, blank line, "key: value" lines].
 */
final class NoteText
{
    /**
     * A key of letters, digits and dashes, a colon and exactly one space; "k:v" is not a property.
     */
    private static final Pattern PROPERTY = Pattern.compile("^([A-Za-z0-9-]+): (.*)$");

    @Nullable
    final String title;
    final String body;
    final boolean header;
    final LinkedHashMap<String, String> properties;

    NoteText(@Nullable String title, @NotNull String body, boolean header, @NotNull LinkedHashMap<String, String> properties)
    {
        super();
        this.title = title;
        this.body = body;
        this.header = header;
        this.properties = properties;
    }

    @NotNull
    static NoteText parse(@NotNull String text)
    {
        // CRLF becomes LF and outer whitespace is trimmed first; lines holding only whitespace
        // also separate paragraphs, so "a\n \nb" gives two.
        List<String> paragraphs = new ArrayList<>(Arrays.asList(text.replace("\r\n", "\n").trim().split("\n\\s*\n")));
        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        // The size check keeps a one-paragraph note, even "k: v", as body rather than properties.
        if (paragraphs.size() > 1 && paragraphs.getLast().lines().allMatch(line -> PROPERTY.matcher(line).matches())) {
            for (String line : paragraphs.removeLast().split("\n")) {
                Matcher m = PROPERTY.matcher(line);
                // matches() must run before group() may be called; the allMatch above ensures it
                // succeeds.
                m.matches();
                // A repeated key keeps its first position but takes the last value.
                properties.put(m.group(1), m.group(2));
            }
        }
        String title = null;
        // With no title the header flag stays true, as in of().
        boolean header = true;
        // Runs after properties are removed: "# Fix\n\nDetails" gives title "Fix", header true and
        // body "Details", but "Fix\n\nk: v" leaves "Fix" as body.
        if (paragraphs.size() > 1 && !paragraphs.getFirst().contains("\n")) {
            title = paragraphs.removeFirst();
            header = title.startsWith("# ");
            // Only a "# " prefix is stripped; "#Fix" stays as it is and gets header false.
            title = header ? title.substring(2) : title;
        }
        // Paragraphs are rejoined with one blank line, so longer runs of blank lines collapse.
        return new NoteText(title, String.join("\n\n", paragraphs), header, properties);
    }

    @NotNull
    static NoteText of(@NotNull String message)
    {
        return new NoteText(null, message.trim(), true, new LinkedHashMap<>());
    }

    @Nullable
    String getProperty(@NotNull String key)
    {
        return properties.get(key);
    }

    @NotNull
    String getBody()
    {
        return body;
    }

    @NotNull
    NoteText withTitle(@Nullable String title)
    {
        return new NoteText(title, body, header, properties);
    }

    @NotNull
    NoteText withHeader(boolean header)
    {
        return new NoteText(title, body, header, properties);
    }

    @NotNull
    NoteText withProperty(@NotNull String key, @NotNull String value)
    {
        LinkedHashMap<String, String> copy = new LinkedHashMap<>(properties);
        copy.put(key, value);
        return new NoteText(title, body, header, copy);
    }

    @NotNull
    String format()
    {
        StringBuilder b = new StringBuilder();
        if (title != null) {
            // Without header the title is written plain, and parse reads it back with header
            // false.
            b.append(header ? "# " : "").append(title).append("\n\n");
        }
        b.append(body);
        if (!properties.isEmpty()) {
            // This newline plus the one before each property leaves the blank line parse needs to
            // find the property block.
            b.append('\n');
            properties.forEach((key, value) -> b.append('\n').append(key).append(": ").append(value));
        }
        // The text always ends in one newline, which parse's trim removes again.
        return b.append('\n').toString();
    }
}
