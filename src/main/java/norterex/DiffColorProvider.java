/*
 * Adapts diff colors and line numbers to the LineDecorationProvider contract for TextDifference
 * items. The four Object-typed overrides cast their argument to TextDifference and delegate to the
 * typed methods. Colors come from DiffColors, chosen by the difference kind, with the left and
 * right colors swapped when reversed is set. Line numbers come from DiffLineNumbers, with 0
 * standing for an unknown line.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DiffColorProvider
    implements LineDecorationProvider
{
    /**
     * When true, left-only differences take the right-side color and right-only ones the left-side
     * color.
     */
    private final boolean reversed;
    private final DiffLineNumbers lineNumbers;
    private final DiffColors colors;

    public DiffColorProvider(
        boolean reversed,
        @NotNull DiffLineNumbers lineNumbers,
        @NotNull DiffColors colors)
    {
        super();
        this.reversed = reversed;
        this.lineNumbers = lineNumbers;
        this.colors = colors;
    }

    /**
     * @return the line number or 0 if unknown.
     */
    public int oldLineNumber(TextDifference difference)
    {
        Integer l = lineNumbers.getOldLineNumber(difference);
        return l == null ? 0 : l;
    }

    /**
     * @return the line number or 0 if unknown.
     */
    public int newLineNumber(TextDifference difference)
    {
        Integer l = lineNumbers.getNewLineNumber(difference);
        return l == null ? 0 : l;
    }

    @Nullable
    public Color getOldColor(@NotNull TextDifference difference)
    {
        DifferenceKind style = difference.getType();
        // Equal differences yield null rather than a color.
        if (style.isEqual()) {
            return null;
        }

        return pickColor(style, false);
    }

    @Nullable
    public Color getNewColor(@NotNull TextDifference difference)
    {
        DifferenceKind style = difference.getType();
        if (style.isEqual()) {
            return null;
        }

        return pickColor(style, true);
    }

    @NotNull
    private Color pickColor(DifferenceKind style, boolean newFile)
    {
        if (style.isAuxiliary()) {
            return colors.auxiliaryBackground(newFile);
        }
        if (style.isLeftOnly()) {
            return reversed ? colors.rightSideColor(newFile) : colors.leftSideColor(newFile);
        }
        if (style.isRightOnly()) {
            return reversed ? colors.leftSideColor(newFile) : colors.rightSideColor(newFile);
        }

        throw new AssertionFailure();
    }

    @Override
    @Nullable
    public Color newColorOf(@NotNull Object t)
    {
        // A non-TextDifference argument fails the cast with ClassCastException.
        return getNewColor((TextDifference) t);
    }

    @Override
    @Nullable
    public Color oldColorOf(@NotNull Object t)
    {
        return getOldColor((TextDifference) t);
    }

    @Override
    public int oldLineOf(Object t)
    {
        return oldLineNumber((TextDifference) t);
    }

    @Override
    public int newLineOf(Object t)
    {
        return newLineNumber((TextDifference) t);
    }
}
