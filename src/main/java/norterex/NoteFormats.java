package norterex;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plain (one-line) and structured (Markdown) forms of a note.
 */
final class NoteFormats
{
    private NoteFormats()
    {
    }

    @NotNull
    static PlainNote toPlain(@NotNull NoteText n)
    {
        return new PlainNote(n.title, n.body.replaceAll("\\s+", " ").trim());
    }

    /**
     * @return a copy without trailing blanks and with single blank lines between paragraphs.
     */
    @NotNull
    static NoteText toStructured(@NotNull NoteText n)
    {
        return new NoteText(n.title, n.body.replaceAll("(?m)[ \\t]+$", "").replaceAll("\n{3,}", "\n\n"), n.header, n.properties);
    }

    record PlainNote(@Nullable String title, @NotNull String text)
    {
        @NotNull
        NoteText toNote(boolean header)
        {
            return new NoteText(title, text, header, new LinkedHashMap<>());
        }
    }
}
