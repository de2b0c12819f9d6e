/*
 * Tests patch parsing, HTML export of a side-by-side diff, colour and line-number lookup for
 * differences, pairing of differences and a settings-backed toggle action. RecordingParser turns
 * each PatchParser callback into a text event tagged with its input line number, so a whole parse
 * can be compared with one expected list. A stub DiffColors gives every colour a distinct red
 * value, so a test can tell from getRed() which getter was used. A fixed DiffViewModel writes four
 * rows that cover tab expansion, HTML escaping, wrapping and each row kind; the HTML tests push it
 * through HtmlDiffWriter directly and through HtmlExportAction with a real save dialog.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiffTest
{
    @TempDir
    Path dir;

    /** Records the parser's events as text. */
    private static final class RecordingParser extends PatchParser
    {
        final List<String> events = new ArrayList<>();

        @Override
        protected Object onFileHeader(String oldPath, String newPath, String secondLastLine, String thirdLastLine, int lineNumber)
        {
            // The event keeps the two lines read before "---": the first parsed file gives "index
            // ..." as secondLastLine and "diff --git ..." as thirdLastLine, and the line number is
            // that of the "+++" line.
            events.add("file " + oldPath + "|" + newPath + "|" + secondLastLine + "|" + thirdLastLine + "@" + lineNumber);
            // The new path returned here is the file info that later shows up in the "nonewline"
            // event, as in "nonewline b/new.txt".
            return newPath;
        }

        @Override
        protected Object onChunkStart(Object fileInfo, Pair chunkInfo, int lineNumber)
        {
            LineRange l = (LineRange) chunkInfo.first;
            LineRange r = (LineRange) chunkInfo.second;
            // Each side's range is start and line count, so "@@ -1 +0,0 @@" is recorded as "chunk
            // 1,1 0,0" with the missing count read as 1.
            events.add("chunk " + l.getStart() + "," + l.getLineCount() + " " + r.getStart() + "," + r.getLineCount() + "@" + lineNumber);
            return fileInfo;
        }

        @Override
        protected void onDiffLine(Object chunkInfo, DiffLine line, int lineNumber)
        {
            // Tags a line "on" for context, "o" for removed and "n" for added; a line on neither
            // side gets an empty tag.
            events.add((line.isOnOldSide() ? "o" : "") + (line.isOnNewSide() ? "n" : "") + ":" + line.getText() + "@" + lineNumber);
        }

        @Override
        protected void onNoNewline(Object fileInfo, int lineNumber)
        {
            events.add("nonewline " + fileInfo + "@" + lineNumber);
        }

        List<String> parseAll(String text) throws IOException
        {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // Line numbers start at 1 with the first line of the text, preamble included.
            PushbackLineReader lines = new PushbackLineReader(new CountingLineSource(reader::readLine));
            Object f;
            // parse returns the next file's info, or null at the end of input; parseChunks must
            // follow for each file to consume its chunks before the next header.
            while ((f = parse(lines)) != null) {
                parseChunks(f, lines);
            }
            return events;
        }
    }

    @Test
    void parsesGitDiff() throws IOException
    {
        // The "+++" line inside the leading comment has no "---" before it and yields no event; in
        // the text block "\\" is one backslash and "\t" a tab that the parsed paths must not keep.
        String diff = """
            [[[ a comment
            +++ b/ignored
            ]]]
            diff --git a/a.txt b/a.txt
            index ae57ad1..ba8ca22 100644
            --- a/a.txt
            +++ b/a.txt
            @@ -1,3 +1,3 @@
             line1
            -line2
            +LINE2
             line3
            @@ -11,1 +11,2 @@ context
             line11
            +line12
            diff --git a/del.txt b/del.txt
            deleted file mode 100644
            index 1111111..0000000
            --- a/del.txt
            +++ /dev/null
            @@ -1 +0,0 @@
            -gone
            diff --git a/new.txt b/new.txt
            new file mode 100644
            index 0000000..2222222
            --- /dev/null
            +++ b/new.txt
            @@ -0,0 +1,2 @@
            +n1
            +n2
            \\ No newline at end of file
            diff --git a/with space.txt b/with space.txt
            index 3333333..4444444 100644
            --- a/with space.txt\t
            +++ b/with space.txt\t
            @@ -1 +1 @@
            -old
            \\ No newline at end of file
            +new
            """;
        // The "\ No newline" line after "+n2" comes once the chunk's counts are used up and is
        // reported through onNoNewline; the one after "-old" comes while the new side still needs
        // a line and is reported as a diff line on neither side.
        assertEquals(List.of(
            "file a/a.txt|b/a.txt|index ae57ad1..ba8ca22 100644|diff --git a/a.txt b/a.txt@7",
            "chunk 1,3 1,3@8", "on:line1@9", "o:line2@10", "n:LINE2@11", "on:line3@12",
            "chunk 11,1 11,2@13", "on:line11@14", "n:line12@15",
            "file a/del.txt|/dev/null|index 1111111..0000000|deleted file mode 100644@20",
            "chunk 1,1 0,0@21", "o:gone@22",
            "file /dev/null|b/new.txt|index 0000000..2222222|new file mode 100644@27",
            "chunk 0,0 1,2@28", "n:n1@29", "n:n2@30", "nonewline b/new.txt@31",
            "file a/with space.txt|b/with space.txt|index 3333333..4444444 100644|diff --git a/with space.txt b/with space.txt@35",
            "chunk 1,1 1,1@36", "o:old@37", ":\\ No newline at end of file@38", "n:new@39"),
                     new RecordingParser().parseAll(diff));
    }

    @Test
    void malformedPatchesFail()
    {
        String header = "--- a/x\n+++ b/x\n";
        // Each header lacks the closing "@@", puts "+1" after it or has a non-numeric start.
        for (String chunk : List.of("@@ -1 +1", "@@ -1 @@ +1", "@@ -x +1 @@")) {
            PatchParseException e = assertThrows(PatchParseException.class, () -> new RecordingParser().parseAll(header + chunk + "\n x\n"));
            assertEquals("Chunk info expected", e.getMessage());
        }
        // a truncated header after a complete chunk ends the file section instead
        assertEquals(List.of("file a/x|b/x|null|null@2", "chunk 1,1 1,1@3", "on:x@4"),
                     assertDoesNotThrow(() -> new RecordingParser().parseAll(header + "@@ -1 +1 @@\n x\n@@ -5 +5\n")));
        // A chunk line starting with a character other than space, "-", "+" or backslash is
        // rejected.
        assertThrows(PatchParseException.class, () -> new RecordingParser().parseAll(header + "@@ -1 +1 @@\n*x\n"));
        // The chunk declares one old line but two removed lines follow.
        assertThrows(PatchParseException.class, () -> new RecordingParser().parseAll(header + "@@ -1 +1 @@\n-x\n-y\n"));
        // The chunk declares two lines per side but the input ends after one.
        assertThrows(PatchParseException.class, () -> new RecordingParser().parseAll(header + "@@ -1,2 +1,2 @@\n x\n"));
    }

    static DiffColors colors()
    {
        return new DiffColors()
        {
            // each colour is distinct: red = id
            private Color c(int id)
            {
                return new Color(id, 0, 0);
            }

            public Color getForeground() { return c(1); }
            public Color getEmptyBackground() { return c(2); }
            public Color getLineNumberColor() { return c(3); }
            public Color getGutterBackground() { return c(4); }
            public Color getBackground() { return c(5); }
            public Color changedBackground(boolean variant) { return c(6); }
            public Color lineNumberForeground() { return c(7); }
            public Color addedBackground(boolean variant) { return c(8); }
            public Color lineNumberBackground() { return c(9); }
            public Color removedBackground(boolean variant) { return c(10); }
            public Color fileNameBackground() { return c(11); }
            // The variant flag picks a second id, so both variants can be told apart.
            public Color auxiliaryBackground(boolean variant) { return c(variant ? 13 : 12); }
            public Color leftSideColor(boolean variant) { return c(variant ? 15 : 14); }
            public Color rightSideColor(boolean variant) { return c(variant ? 17 : 16); }
        };
    }

    private static DiffViewModel model()
    {
        return new DiffViewModel()
        {
            public DiffColors getColors() { return colors(); }
            // With tab width 4, "a\tb" becomes "a" and three spaces before "b".
            public int getTabWidth() { return 4; }
            public void writeTo(DiffOutput output)
            {
                output.writeEqual("a\tb", "a\tb", 1, 1);
                // Mixes HTML special characters, a space and two non-ASCII characters to test
                // escaping.
                output.writeRemoved("<gone> \u2013 \u00e4", 2);
                // 130 characters exceed the wrap width of 120 set below, so the line wraps once.
                output.writeAdded("x".repeat(130), 2);
                output.writeChanged("old", "new", 3, 3);
            }
        };
    }

    @Test
    void writesHtmlPage() throws IOException
    {
        Path file = dir.resolve("out.html");
        DiffViewModel model = model();
        HtmlDiffWriter writer = new HtmlDiffWriter(file, "left & <1>", "right.txt", model.getColors(), model.getTabWidth());
        // The 130-character added line is split after 120 characters with a "<br>", leaving 10 on
        // the second line.
        writer.setWrapWidth(120);
        model.writeTo(writer);
        writer.close();

        String html = Files.readString(file);
        assertTrue(html.startsWith("<!DOCTYPE html"));
        // Colours become CSS hex: addedBackground has red 8, so its rule reads "#080000".
        assertTrue(html.contains("td.added {" + System.lineSeparator() + "    background: #080000;"));
        // The file name is escaped, with spaces written as &nbsp;.
        assertTrue(html.contains("class=\"filename\">left&nbsp;&amp;&nbsp;&lt;1&gt;</td>"));
        assertTrue(html.contains("<td class=\"lineNumber\">1</td><td class=\"equal\">a&nbsp;&nbsp;&nbsp;b</td>"));
        // Non-ASCII characters become numeric entities, and a removed row has an empty line number
        // and an "empty" cell on the right.
        assertTrue(html.contains("<td class=\"removed\">&lt;gone&gt;&nbsp;&#8211;&nbsp;&#228;</td><td class=\"lineNumber\"></td><td class=\"empty\"></td>"));
        assertTrue(html.contains("<td class=\"added\">" + "x".repeat(120) + "<br>xxxxxxxxxx</td>"));
        assertTrue(html.contains("<td class=\"changed\">old</td><td class=\"lineNumber\">3</td><td class=\"changed\">new</td>"));
        // split with limit -1 returns one more piece than there are "<tr>" tags; taking one more
        // away expects four rows from the model and one further row.
        assertEquals(4, html.split("<tr>", -1).length - 1 - 1);
        assertTrue(html.endsWith("</table>" + System.lineSeparator() + "</body>" + System.lineSeparator()));
    }

    /** Answers the GTK save dialog with xdotool: types the path, then Return. */
    private static void typeIntoSaveDialog(Path file)
    {
        // Runs on a virtual thread because action.run blocks the calling thread until the modal
        // save dialog closes.
        Thread.ofVirtual().start(() -> {
            try {
                // Waits until a window with the dialog title exists and has focus; the pause gives
                // the dialog time to take input.
                new ProcessBuilder("xdotool", "search", "--sync", "--name", "Export as HTML-File", "windowfocus", "--sync").start().waitFor();
                Thread.sleep(500);
                // Selects whatever is already in the name field so the typed path replaces it.
                new ProcessBuilder("xdotool", "key", "ctrl+a").start().waitFor();
                new ProcessBuilder("xdotool", "type", "--delay", "20", file.toString()).start().waitFor();
                new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
            }
            catch (Exception e) {
                // An exception here only ends this thread; the test then fails at the later
                // assertions or hangs on the dialog.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void exportsHtmlThroughSaveDialog() throws Exception
    {
        UiContext context = SwtTestUtil.context();
        HtmlExportAction action = new HtmlExportAction(model(), "left.txt", "right.txt", context);
        Path file = dir.resolve("export.html");
        typeIntoSaveDialog(file);
        // The keystrokes are scheduled before run, which must run on the UI thread.
        SwtTestUtil.onUi(() -> { action.run(); return null; });
        assertTrue(Files.readString(file).contains("class=\"filename\">left.txt</td>"));

        // a file that can't be written shows the error dialog
        AtomicReference<String> message = new AtomicReference<>();
        // The error dialog has the same title as the save dialog; the answer records its title and
        // closes it.
        SwtTestUtil.answer("Export as HTML-File", shell -> { message.set(shell.getText()); SwtTestUtil.press(shell, "OK"); });
        typeIntoSaveDialog(Path.of("/proc/export.html"));
        SwtTestUtil.onUi(() -> { action.run(); return null; });
        assertEquals("Export as HTML-File", message.get());
    }

    /**
     * The components are named like getters so the record's accessors implement TextDifference.
     */
    private record Difference(DifferenceKind getType, int getOldLineIndex, int getNewLineIndex, TextDifference getCounterpart)
        implements TextDifference
    {
    }

    @Test
    void colorsAndLineNumbers()
    {
        DiffColors colors = colors();
        DiffColorProvider provider = new DiffColorProvider(false, new DiffStyle(), colors);
        DiffColorProvider reversed = new DiffColorProvider(true, new DiffStyle(), colors);
        Difference equal = new Difference(DifferenceKind.EQUAL, 0, 2, null);
        Difference added = new Difference(DifferenceKind.RIGHT_ONLY, 1, 3, null);
        Difference removed = new Difference(DifferenceKind.LEFT_ONLY, 1, 3, added);
        Difference aux = new Difference(DifferenceKind.AUXILIARY, 4, 5, null);

        // Equal lines get no colour; line numbers are indexes plus one, so indexes 0 and 2 give 1
        // and 3.
        assertNull(provider.oldColorOf(equal));
        assertNull(provider.newColorOf(equal));
        assertEquals(List.of(1, 3), List.of(provider.oldLineOf(equal), provider.newLineOf(equal)));
        // A removed line gets the left-side colours 14 and 15; the reversed provider swaps sides
        // and gives the right-side colours 16 and 17.
        assertEquals(List.of(14, 15, 16, 17), List.of(provider.oldColorOf(removed).getRed(), provider.newColorOf(removed).getRed(),
                                                      reversed.oldColorOf(removed).getRed(), reversed.newColorOf(removed).getRed()));
        assertEquals(List.of(2, 0), List.of(provider.oldLineOf(removed), provider.newLineOf(removed)));
        assertEquals(List.of(16, 17, 14, 15), List.of(provider.oldColorOf(added).getRed(), provider.newColorOf(added).getRed(),
                                                      reversed.oldColorOf(added).getRed(), reversed.newColorOf(added).getRed()));
        assertEquals(List.of(0, 4), List.of(provider.oldLineOf(added), provider.newLineOf(added)));
        // Auxiliary lines use the auxiliary colours 12 and 13 and get no line number on either
        // side.
        assertEquals(List.of(12, 13), List.of(reversed.oldColorOf(aux).getRed(), reversed.newColorOf(aux).getRed()));
        assertEquals(List.of(0, 0), List.of(provider.oldLineOf(aux), provider.newLineOf(aux)));

        // A difference with a counterpart comes out as one pair of both, so one input yields
        // exactly one element.
        PairIterator pairs = new PairIterator(List.of(removed));
        assertArrayEquals(new TextDifference[]{removed, added}, (Object[]) pairs.next());
        assertFalse(pairs.hasNext());
    }

    @Test
    void toggleFlipsStoresAndApplies()
    {
        boolean[] stored = {true};
        List<Boolean> applied = new ArrayList<>();
        CompareSettings settings = new CompareSettings()
        {
            public boolean getValue() { return stored[0]; }
            public void setValue(boolean value) { stored[0] = value; }
        };
        // The initial checked state is read from the settings (true); each run flips it, stores it
        // and passes the new value to the callback, giving false then true.
        ToggleAction action = new ToggleAction(applied::add, settings);
        assertTrue(action.isCheckable() && action.isChecked());
        action.run();
        assertEquals(List.of(false, false), List.of(action.isChecked(), stored[0]));
        action.run();
        assertEquals(List.of(true, true), List.of(action.isChecked(), stored[0]));
        assertEquals(List.of(false, true), applied);
    }
}
