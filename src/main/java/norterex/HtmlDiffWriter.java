/*
 * Writes a side-by-side diff as an HTML table to a file. The constructor opens the file and writes
 * the page head, CSS built from DiffColors and a title row. Each write method then adds one row
 * with two number cells and two text cells, and close writes the closing tags and releases the
 * file. Any IOException from opening or writing is kept, stops further output and is thrown only
 * from close, so close must be called to learn of failures. Tabs are expanded to spaces, and long
 * lines can be broken at a fixed column.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a difference in HTML format.
 */
public final class HtmlDiffWriter implements DiffOutput
{
    /**
     * Platform line separator, written after each raw line of markup.
     */
    private static final String newline = System.lineSeparator();

    private final OutputStreamWriter writer;
    private final int tabWidth;
    private final String leftTitle;
    private final String rightTitle;
    private final DiffColors colors;
    /**
     * First failure seen; once set, write ignores all later output, and close throws it.
     */
    private IOException error;
    /**
     * Characters per wrapped piece; -1 turns wrapping off.
     */
    private int wrapWidth = -1;

    public HtmlDiffWriter(
        @NotNull Path path,
        @NotNull String leftTitle,
        @NotNull String rightTitle,
        @NotNull DiffColors colors,
        int tabWidth)
    {
        super();
        this.leftTitle = leftTitle;
        this.rightTitle = rightTitle;
        this.colors = colors;

        // If opening fails, writer stays null and error is set, so the header writes below return
        // early instead of using the null writer.
        OutputStreamWriter w = null;

        try {
            w = new OutputStreamWriter(Files.newOutputStream(path));
        }
        catch (IOException ex) {
            error = ex;
        }

        this.writer = w;

        // Clamped to at least 1 so the modulo in expandTabs never divides by zero.
        this.tabWidth = Math.max(tabWidth, 1);

        // The header is written here, so the page head and title row always come before any row
        // added later.
        writeHeader();
    }

    @Override
    public void writeRemoved(@NotNull String text, int lineNo)
    {
        // A removed line has no right text, so the right side gets an empty cell with the empty
        // class and no number.
        writeLine(text, null, lineNo, -1, "removed", "empty");
    }

    @Override
    public void writeAdded(@NotNull String text, int lineNo)
    {
        writeLine(null, text, -1, lineNo, "empty", "added");
    }

    @Override
    public void writeEqual(@Nullable String left, @Nullable String right, int leftLineNo, int rightLineNo)
    {
        writeLine(left, right, leftLineNo, rightLineNo, "equal", "equal");
    }

    @Override
    public void writeChanged(String left, String right, int leftLineNo, int rightLineNo)
    {
        writeLine(left, right, leftLineNo, rightLineNo, "changed", "changed");
    }

    /**
     * Sets the maximum line width. Lines which are longer trigger line wrapping.
     * The default value is <code> -1</code> which disables line wrapping.
     *
     * @param maxColumns either -1 or values greater 10.
     */
    public void setWrapWidth(int maxColumns)
    {
        // Values from 0 to 10, and any below -1, fail the assertion.
        Asserts.isTrue(maxColumns == -1 || maxColumns > 10);
        wrapWidth = maxColumns;
    }

    public void close()
        throws IOException
    {
        // The closing tags go through writeRaw, so they are skipped once an error has been stored.
        writeRaw("  </table>");
        writeRaw("</body>");

        if (writer != null) {
            // Flushing in try and closing in finally releases the stream even if the flush fails.
            try {
                writer.flush();
            }
            finally {
                writer.close();
            }
        }

        // An error stored while opening or writing is reported only here, after the stream has
        // been closed.
        if (error != null) {
            throw error;
        }
    }

    private void writeHeader()
    {
        writeRaw("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        writeRaw("<html>");
        writeRaw("<head>");
        writeRaw("  <meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"content-type\">");
        writeRaw("  <title>File Compare</title>");

        writeRaw("  <style type=\"text/css\">");
        writeRaw("  #page {");
        writeRaw("    font-family: sans-serif;");
        writeRaw("  }");
        writeRaw("  table {");
        writeRaw("    border-collapse: collapse;");
        writeRaw("  }");
        writeRaw("  td {");
        writeRaw("    white-space: nowrap;");
        writeRaw("    font-family: monospace;");
        writeRaw("    font-size: x-small;");
        writeRaw("    vertical-align: top;");
        // Each color is turned into a CSS value by HtmlFormat.toHtmlColor; file-name cells and
        // empty cells share the empty background.
        writeRaw("    color: " + HtmlFormat.toHtmlColor(colors.getForeground()) + ";");
        writeRaw("  }");
        writeRaw("  td.fileName {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.getEmptyBackground()) + ";");
        writeRaw("    font-family: sans-serif;");
        writeRaw("    font-size: small;");
        writeRaw("  }");
        writeRaw("  td.lineNumber {");
        writeRaw("    text-align: right;");
        writeRaw("    color: " + HtmlFormat.toHtmlColor(colors.getLineNumberColor()) + ";");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.getGutterBackground()) + ";");
        writeRaw("  }");
        writeRaw("  td.added {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.addedBackground(false)) + ";");
        writeRaw("  }");
        writeRaw("  td.removed {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.removedBackground(false)) + ";");
        writeRaw("  }");
        writeRaw("  td.changed {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.changedBackground(false)) + ";");
        writeRaw("  }");
        writeRaw("  td.equal {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.getBackground()) + ";");
        writeRaw("  }");
        writeRaw("  td.empty {");
        writeRaw("    background: " + HtmlFormat.toHtmlColor(colors.getEmptyBackground()) + ";");
        writeRaw("  }");
        writeRaw("  </style>");
        writeRaw("  <link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\">");

        writeRaw("</head>");
        writeRaw("<body>");
        writeRaw("  <table>");
        writeRaw("    <tr>");
        // Titles are escaped so markup characters in them show literally.
        writeRaw("      <td colspan=\"2\" class=\"filename\">" + HtmlFormat.escapeHtml(leftTitle, true) + "</td>");
        writeRaw("      <td colspan=\"2\" class=\"filename\">" + HtmlFormat.escapeHtml(rightTitle, true) + "</td>");
        writeRaw("    </tr>");
    }

    private void writeRaw(String s)
    {
        write(s);
        write(newline);
    }

    private void write(String s)
    {
        // Once an error is stored, every later write does nothing; this also covers the null
        // writer left by a failed open.
        if (error != null) {
            return;
        }

        try {
            writer.write(s);
        }
        catch (IOException ex) {
            error = ex;
        }
    }

    private void writeLineNumber(int lineNo)
    {
        write("<td class=\"lineNumber\">");
        // Zero and negative numbers, such as the -1 used for a missing side, give an empty number
        // cell.
        if (lineNo > 0) {
            write(String.valueOf(lineNo));
        }
        write("</td>");
    }

    private void writeCell(String s, String cssClassName)
    {
        write("<td class=\"");
        write(cssClassName);
        write("\">");

        // Without wrapping, the whole text is escaped at once.
        if (wrapWidth < 0) {
            write(HtmlFormat.escapeHtml(s, true));
        }
        else {
            // Cuts the raw text into wrapWidth-character pieces joined by <br> and escapes each
            // piece on its own; e.g. with width 120, a 300-character line gives pieces 0-120,
            // 120-240 and 240-300.
            int index = 0;
            int endIndex = index + wrapWidth;
            // A line exactly wrapWidth long makes endIndex equal its length, so the loop is
            // skipped and it is written as one piece without <br>.
            while (endIndex < s.length()) {
                write(HtmlFormat.escapeHtml(s.substring(index, endIndex), true));
                write("<br>");
                index = endIndex;
                endIndex = index + wrapWidth;
            }
            write(HtmlFormat.escapeHtml(s.substring(index), true));
        }

        write("</td>");
    }

    private void writeLine(
        @Nullable String left,
        @Nullable String right,
        int leftLineNo,
        int rightLineNo,
        String leftClass,
        String rightClass)
    {
        writeRaw("      <tr>");

        // A null side gets an empty cell and line number -1, so its number cell stays blank.
        if (left != null) {
            // Tabs are expanded before writing, so wrapping counts the spaces they become.
            left = expandTabs(left);
            writeLineNumber(leftLineNo);
            writeCell(left, leftClass);
        }
        else {
            writeLineNumber(-1);
            writeCell("", leftClass);
        }

        if (right != null) {
            right = expandTabs(right);
            writeLineNumber(rightLineNo);
            writeCell(right, rightClass);
        }
        else {
            writeLineNumber(-1);
            writeCell("", rightClass);
        }

        // Ends the line of cells with a newline before the row's closing tag.
        writeRaw("");
        writeRaw("      </tr>");
    }

    private String expandTabs(String s)
    {
        // A line without tabs is returned unchanged, with no copy.
        if (!TextUtil.containsChar(s, '\t')) {
            return s;
        }

        // Each character adds at most tabWidth characters, so this capacity is an upper bound.
        StringBuilder sb = new StringBuilder(s.length() * tabWidth);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c != '\t') {
                sb.append(c);
            }
            else {
                // Pads to the next multiple of tabWidth, measured on the output so far; e.g. with
                // width 4, "ab\tc" has length 2 at the tab, so j = 4 - 2 = 2 and the result is "ab
                // c". At length 4, j is a full 4.
                int j = tabWidth - sb.length() % tabWidth;
                while (j-- > 0) {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }
}
