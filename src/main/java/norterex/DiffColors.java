/*
 * Supplies the SWT colors for diff backgrounds, line numbers and file names, on top of the colors
 * inherited from TextColors. Each background and side color takes a variant flag.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/**
 * Provides colors to draw a diff.
 */
public interface DiffColors extends TextColors
{
    @NotNull
    Color changedBackground(boolean variant);

    @NotNull
    Color lineNumberForeground();

    @NotNull
    Color addedBackground(boolean variant);

    @NotNull
    Color lineNumberBackground();

    @NotNull
    Color removedBackground(boolean variant);

    @NotNull
    Color fileNameBackground();

    @NotNull
    Color auxiliaryBackground(boolean variant);

    @NotNull
    Color leftSideColor(boolean variant);

    @NotNull
    Color rightSideColor(boolean variant);
}
