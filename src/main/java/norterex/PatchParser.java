/*
 * Parses unified diff text and reports what it finds to subclass callbacks. parse scans lines
 * until a "--- " line directly followed by a "+++ " line forms a file header, and it returns the
 * header callback's result when that is non-null. The caller then passes that result to
 * parseChunks, which reads "@@ -a,b +c,d @@" chunk headers and their body lines, counts the
 * remaining lines per side, and calls onChunkStart and onDiffLine in order. Malformed input raises
 * PatchParseException. The shared PushbackLineReader carries the line numbers and lets one line be
 * returned for the next read.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PatchParser
{
    /**
     * Called for every line pattern which looks like the header of a file section.
     * Should return a non-null value if parsing should be stopped.
     */
    @Nullable
    protected abstract Object onFileHeader(
        String oldPath,
        String newPath,
        String secondLastLine,
        String thirdLastLine,
        int lineNumber)
        throws IOException;

    /**
     * Called before parsing lines in a chunk.
     */
    @NotNull
    protected abstract Object onChunkStart(Object fileInfo, Pair chunkInfo, int lineNumber)
        throws IOException;

    /**
     * Called for every line inside a chunk.
     */
    protected abstract void onDiffLine(Object chunkInfo, DiffLine line, int lineNumber)
        throws IOException;

    /**
     * Called for every "No newline at end of file" line.
     */
    protected abstract void onNoNewline(Object fileInfo, int lineNumber);

    protected PatchParser()
    {
        super();
    }

    /**
     * Parses a Git diff output.
     *
     * @return the first non-null result of onFileHeader or null if the end of the input is reached.
     */
    @Nullable
    protected final Object parse(@NotNull PushbackLineReader reader)
        throws IOException
    {
        // Set between a "[[[" line and a "]]]" line; lines in that block are skipped.
        boolean comment = false;
        // The three most recent non-comment lines; last must be the "--- " line for a header, and
        // the two before it are passed to onFileHeader.
        String last = null;
        String secondLast = null;
        String thirdLast = null;

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }

            if (comment) {
                // The closing line itself is dropped and not added to the line history.
                if (line.startsWith("]]]")) {
                    comment = false;
                }
            }
            else {
                if (line.startsWith("[[[")) {
                    comment = true;
                    // Starting a comment block clears the history, so a header cannot span the
                    // block.
                    thirdLast = secondLast = last = null;
                }
                else {
                    Object fileInfo = parseFileHeader(line, last, secondLast, thirdLast, reader.getLineNumber());
                    if (fileInfo != null) {
                        return fileInfo;
                    }

                    // Shifts the history window; e.g. after lines A, B, C, last is C, secondLast
                    // is B and thirdLast is A.
                    thirdLast = secondLast;
                    secondLast = last;
                    last = line;
                }
            }
        }
    }

    /**
     * Parse diff line sections in the raw format.
     */
    protected final void parseChunks(@NotNull Object fileInfo, @NotNull PushbackLineReader reader)
        throws IOException
    {
        // A blank line right after the file header means the file section has no chunks.
        String line = readRequiredLine(reader);

        if (line.equals("")) {
            return;
        }

        // Any other line must be a chunk header, or the input is rejected.
        Pair chunkInfo = parseChunkHeader(line);
        if (chunkInfo == null) {
            throw new PatchParseException("Chunk info expected", reader);
        }

        // Each body line of this chunk is later passed back to onDiffLine together with the object
        // returned here.
        Object chunkObject = onChunkStart(fileInfo, chunkInfo, reader.getLineNumber());

        while (true) {
            // Counts come from the header; e.g. "@@ -3,2 +3,4 @@" expects 2 old-side and 4
            // new-side lines. An EQUAL line uses up one of each, REMOVED only the left and ADDED
            // only the right.
            int leftRemaining = ((LineRange) chunkInfo.first).getLineCount();
            Asserts.isTrue(leftRemaining >= 0);
            int rightRemaining = ((LineRange) chunkInfo.second).getLineCount();
            Asserts.isTrue(rightRemaining >= 0);

            // Body lines are read until both counts reach zero; running out of input first raises
            // "Unexpected end of file".
            while (leftRemaining > 0 || rightRemaining > 0) {
                line = readRequiredLine(reader);

                // The marker is passed on as an AUXILIARY line and reduces neither count.
                if ("\\ No newline at end of file".equals(line)) {
                    onDiffLine(
                        chunkObject,
                        new DiffLine(DiffLineType.AUXILIARY, line),
                        reader.getLineNumber());
                    continue;
                }

                DiffLine diffLine = parseDiffLine(line);
                if (diffLine == null) {
                    throw new PatchParseException(
                        "Line " + reader.getLineNumber() + ": Expected line starting with ' ', '+' or '-'", reader);
                }

                if (diffLine.isOnOldSide()) {
                    // A line for a side whose count is already used up means the body is longer
                    // than its header says.
                    if (leftRemaining == 0) {
                        throw new PatchParseException(
                            "Line " + reader.getLineNumber() + ": Unexpected chunk line", reader);
                    }
                    --leftRemaining;
                }

                if (diffLine.isOnNewSide()) {
                    if (rightRemaining == 0) {
                        throw new PatchParseException(
                            "Line " + reader.getLineNumber() + ": Unexpected chunk line", reader);
                    }
                    --rightRemaining;
                }

                onDiffLine(chunkObject, diffLine, reader.getLineNumber());
            }

            // After a chunk, end of input or a blank line ends the file section.
            String nextChunkInfoMaybe = reader.readLine();
            if (nextChunkInfoMaybe == null || nextChunkInfoMaybe.isEmpty()) {
                return;
            }

            // A marker right after the chunk is reported through onNoNewline before the chunk
            // header check below.
            if ("\\ No newline at end of file".equals(nextChunkInfoMaybe)) {
                onNoNewline(fileInfo, reader.getLineNumber());
            }

            chunkInfo = parseChunkHeader(nextChunkInfoMaybe);
            if (chunkInfo == null) {
                // A line that is not a chunk header is returned to the reader, which also steps
                // the line number back, so the next parse call sees it first.
                reader.pushBack();
                return;
            }

            chunkObject = onChunkStart(fileInfo, chunkInfo, reader.getLineNumber());
        }
    }

    private Object parseFileHeader(
        String line, String first, String second, String third, int lineNumber)
        throws IOException
    {
        if (!line.startsWith("+++ ")) {
            return null;
        }

        if (first == null || !first.startsWith("--- ")) {
            return null;
        }

        // Tabs become spaces, so the space search below also finds a tab separator.
        line = line.replace('\t', ' ');
        first = first.replace('\t', ' ');

        int index = line.indexOf(' ');
        if (index < 0) {
            return null;
        }
        int index2 = line.indexOf(' ');
        if (index2 < 0) {
            return null;
        }

        // Each path is taken from after the first space and trimmed; e.g. "+++ b/src/A.java" gives
        // "b/src/A.java". Text after the path stays in the result, with any tab turned into a
        // space.
        String newPath = line.substring(index).trim();
        String oldPath = first.substring(index2).trim();

        return onFileHeader(oldPath, newPath, second, third, lineNumber);
    }

    @Nullable
    private Pair parseChunkHeader(String line)
    {
        // Expects "@@ -<old> +<new> @@" and ignores anything after the closing "@@"; e.g. "@@ -1,3
        // +1,4 @@ main" gives old "1,3" and new "1,4".
        if (!line.startsWith("@@ -")) {
            return null;
        }

        int index1 = "@@ -".length();
        int index2 = line.indexOf(" +", index1);
        if (index2 < 0) {
            return null;
        }
        int index3 = line.indexOf(" @@", index2);
        if (index3 < 0) {
            return null;
        }

        String left = line.substring(index1, index2);
        String right = line.substring(index2 + 2, index3);

        LineRange range1 = parseRange(left);
        LineRange range2 = parseRange(right);
        if (range1 == null || range2 == null) {
            return null;
        }

        return new Pair(range1, range2);
    }

    private LineRange parseRange(String s)
    {
        // A range without a comma stands for one line; e.g. "5" gives start 5 and count 1, while
        // "5,0" gives count 0.
        int commaIndex = s.indexOf(',');

        if (commaIndex == -1) {
            int lineNo;
            try {
                lineNo = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {
                return null;
            }

            // A negative number without a comma falls through to the check below, which rejects
            // it.
            if (lineNo >= 0) {
                return new LineRange(lineNo, 1);
            }
        }

        // A leading comma, as in ",3", leaves no start number.
        if (commaIndex < 1) {
            return null;
        }

        try {
            int start = Integer.parseInt(s.substring(0, commaIndex));
            int lineCount = Integer.parseInt(s.substring(commaIndex + 1));
            // Negative parts are rejected; e.g. "2,-1" gives null.
            if (start < 0 || lineCount < 0) {
                return null;
            }

            return new LineRange(start, lineCount);
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    @Nullable
    private DiffLine parseDiffLine(String line)
    {
        // The first character is the marker and is removed; any other first character, or an empty
        // line, gives null.
        if (line.startsWith(" ")) {
            return new DiffLine(DiffLineType.EQUAL, line.substring(1));
        }
        if (line.startsWith("+")) {
            return new DiffLine(DiffLineType.ADDED, line.substring(1));
        }
        if (line.startsWith("-")) {
            return new DiffLine(DiffLineType.REMOVED, line.substring(1));
        }

        return null;
    }

    /**
     * Turns end of input into PatchParseException for places where a line is required.
     */
    private String readRequiredLine(PushbackLineReader reader)
        throws IOException
    {
        String line = reader.readLine();
        if (line == null) {
            throw new PatchParseException("Unexpected end of file", reader);
        }

        return line;
    }
}
