package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Colors and gutter line numbers of a diff view's lines.
 */
public interface LineDecorationProvider
{
    @Nullable
    Color newColorOf(@NotNull Object line);

    @Nullable
    Color oldColorOf(@NotNull Object line);

    /**
     * @return the number shown in the old side's gutter, 0 for none.
     */
    int oldLineOf(Object line);

    /**
     * @return the number shown in the new side's gutter, 0 for none.
     */
    int newLineOf(Object line);
}
