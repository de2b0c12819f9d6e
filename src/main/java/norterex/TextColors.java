package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/**
 * Provides colors to draw text; implemented by the host.
 */
public interface TextColors
{
    /**
     * Every getter must return a non-null Color.
     */
    @NotNull
    Color getForeground();

    @NotNull
    Color getEmptyBackground();

    @NotNull
    Color getLineNumberColor();

    @NotNull
    Color getGutterBackground();

    @NotNull
    Color getBackground();
}
